/*
 * Acts as the main settings list. Row taps go to the adapter, child activities report back through
 * result codes in onActivityResult, and two dialogs set the default call type and the SIP client
 * flags. A successful login, through the chooser or the login form, turns on outgoing call
 * integration, refreshes the home screen widget and opens the callback number list.
 * loadCredentials builds a VoiceClient from the "VoicePlusSettings" preferences, either from
 * stored tokens or by logging in again and saving fresh ones.
 */
package hu.ralviro.voiceplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import unnamed.Base64;
import unnamed.DefaultCallTypeListener;
import unnamed.DialogBackKeyListener;
import unnamed.SipClientFlagsListener;
import unnamed.SettingsDialogBackKeyListener;
import unnamed.SettingsAdapter;
import unnamed.PackedStringCodec;
import unnamed.VoiceClient;

public class Settings extends ListActivity
{
  /**
   * This intent extra key carries an account name from the chooser's result data to the login
   * form.
   */
  final static String SETTINGS_ACCOUNT_NAME = "hu.ralviro.voiceplus.Settings.ACCOUNT_NAME";

  /**
   * These are request codes for startActivityForResult; onActivityResult compares requestCode with
   * them to tell which child finished.
   */
  public final static int ACCOUNT_CHOOSER = 1;
  public final static int ACCOUNT_SETTINGS = 2;
  private final static int FORWARDING_NUMBERS = 3;
  
  private SettingsAdapter adapter;
  
  public static SettingsAdapter getAdapter(Settings settings)
  {
	  return settings.adapter;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    adapter = new SettingsAdapter(this,this);
    setListAdapter(adapter);
    // The following code converts Voice+ data created with previous app version to new format.
    SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
    String username = settings.getString("Username", null);
    // This is the same migration as in Caller.onReceive, so old data is converted by whichever
    // runs first, and removing "Username" makes the other skip it.
    if (username != null)
    {
      // we do have old data here, so migrate it to encrypted format
      SharedPreferences.Editor edit = settings.edit();
      boolean isAuth = settings.getBoolean("IsAuthenticated", false);
      if (isAuth)
      {
        // An empty username stores no "PwHash", so any earlier value stays.
        if (username.length() > 0)
          edit.putString("PwHash", PackedStringCodec.encode(username, settings.getString("Password", "")));
        String token = settings.getString("AuthToken", "");
        String seToken = settings.getString("RnrKey", "");
        String phoneNumber = settings.getString("GooglePhoneNumber", "");
        edit.putString("AuthToken", Base64.encode(token.getBytes(), Base64.DEFAULT));
        edit.putString("RnrKey", Base64.encode(seToken.getBytes(), Base64.DEFAULT));
        edit.putString("GooglePhoneNumber",
          Base64.encode(phoneNumber.getBytes(), Base64.DEFAULT));
      }
      // discard unencrypted data, users may login again
      edit.remove("Username");
      edit.remove("Password");
      edit.commit();
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    adapter.performAction(this,position);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Refreshing the rows first shows whatever the child activity changed, whatever the result
    // code.
    adapter.notifyDataSetChanged();
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode == ACCOUNT_CHOOSER) {
      // data is read only for code 2 and must then be non-null; codes 1 and 3 ignore it.
      if(resultCode == 1) { //use stored account
        SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editprefs = settings.edit();
        editprefs.putBoolean("IsOutgoingCallIntegration", true);
        editprefs.commit();
        // send an update to our widget on the home screen
        Intent i = new Intent(this, SwitchWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, SwitchWidgetProvider.getWidgetIds());
        sendBroadcast (i);
        // No branch handles FORWARDING_NUMBERS, so returning from the number list only refreshes
        // the rows.
        startActivityForResult(new Intent(this,CallbackNumberSettings.class),FORWARDING_NUMBERS);
      }
      else if(resultCode == 2) { //logout to use another account
        Intent i = new Intent(this, AccountSettings.class);
        i.putExtra(Settings.SETTINGS_ACCOUNT_NAME, data.getStringExtra(Settings.SETTINGS_ACCOUNT_NAME));
        startActivityForResult(i, ACCOUNT_SETTINGS);
      }
      else if(resultCode == 3) { //"New account" selected
        Intent i = new Intent(this, AccountSettings.class);
        startActivityForResult(i, ACCOUNT_SETTINGS);
      }
    }
    else if(requestCode == ACCOUNT_SETTINGS) {
      // Code 5 from the login form gets the same steps as code 1 from the chooser.
      if (resultCode == 5)
      {    
        SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editprefs = settings.edit();
        editprefs.putBoolean("IsOutgoingCallIntegration", true);
        editprefs.commit();
        // send an update to our widget on the home screen
        Intent i = new Intent(this, SwitchWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, SwitchWidgetProvider.getWidgetIds());
        sendBroadcast (i);
        
        startActivityForResult(new Intent(this,CallbackNumberSettings.class),FORWARDING_NUMBERS);
      }
    }
    // This is checked apart from the chains above, so code 4 logs out whichever child returned it.
    if (requestCode == ACCOUNT_CHOOSER || requestCode == ACCOUNT_SETTINGS)
    {
      if (resultCode == 4)
      {
        // remove username and password from memory if the account was logged out
        SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editprefs = settings.edit();
        editprefs.putBoolean("IsAuthenticated", false);
        // With IsAuthenticated false and "PwHash" emptied, loadCredentials returns null until the
        // next login.
        editprefs.putString("PwHash", "");
        editprefs.commit();
      }
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
    case 0: {
      String [] choices = new String[]{getString(R.string.def_calltype_ask),getString(R.string.def_calltype_gv)};
      dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.settings_defcalltype)
      .setItems(choices,
          new DefaultCallTypeListener(this)
      )
      .setOnKeyListener(new DialogBackKeyListener(this))
      .create();
    }
    break;
    case 1: {
      String [] choices = new String[]{getString(R.string.settings_sip_csipsimple)};
      SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
      int clients = settings.getInt("SipClientFlags", 0);
      // Only bit 0 of "SipClientFlags" is read, as the checked state of the single choice; for
      // example, flags 3 give true and flags 2 give false.
      boolean [] checked = new boolean[] {(clients & 1) != 0};
      dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.settings_sip_clients)
      .setMultiChoiceItems(choices, checked,
          new SipClientFlagsListener(this)
      )
      .setOnKeyListener(new SettingsDialogBackKeyListener(this))
      .create();
      
    }
    }
    return dialog;
  }
  
  /**
   * Returns null when the user is not authenticated or every path fails, because each try swallows
   * its exception. With fetchNewKeys true, the stored Base64 values are tried first, and a client
   * is built only when AuthToken and RnrKey both decode to non-empty text.
   */
  public static VoiceClient loadCredentials(Context c, boolean fetchNewKeys)
  {
    VoiceClient v = null;
    
    SharedPreferences settings = c.getSharedPreferences("VoicePlusSettings", MODE_PRIVATE);
    if (settings.getBoolean("IsAuthenticated", false))
    {            
      // credentials are already stored as base64,
      // they just need to be decoded when loaded
      if (fetchNewKeys)
      {
        try
        { 
          String token = new String(Base64.decode(settings.getString("AuthToken", ""), Base64.DEFAULT));
          String seToken = new String(Base64.decode(settings.getString("RnrKey", ""), Base64.DEFAULT));
          String number = new String(Base64.decode(settings.getString("GooglePhoneNumber", ""), Base64.DEFAULT));
          // The phone number may be empty; only the two tokens are required.
          if (token.length() > 0 && seToken.length() > 0)
            v = new VoiceClient(token, seToken,number);
        }
        catch (Exception e)
        {
          // nothing here, it will fall back below
        }
      }
      // As a fallback, the code logs in again with the values unpacked from "PwHash". The first
      // value is the username and the second the password, and a missing one stays empty.
      if (v == null)
      {
        try
        {   
          String un = "";
          String pw = "";
          String [] temp = PackedStringCodec.decode(settings.getString("PwHash", ""));
          if (temp != null)
          {
            if (temp.length > 0) {
              un = temp[0];
              if (temp.length > 1)
                pw = temp[1];
            }
            // With "IsStoredGoogleAccount" set, the username must match a device account, and the
            // token comes from the account manager instead of the password. With no match, v stays
            // null and nothing is saved.
            boolean isGoog = settings.getBoolean("IsStoredGoogleAccount", false);
            String newToken;
            if (isGoog)
            {
              Account acc = null;
              AccountManager accountManager = AccountManager.get(c);
              Account [] googleAccounts = accountManager.getAccountsByType("com.google");
              for (Account account:googleAccounts)
              {
                if (un.equals(account.name))
                {
                  acc = account;
                  break;
                }
              }
              if (acc != null)
              {
                //we have a stored google account
                AccountManagerFuture<Bundle> amf;
                // The cast needs c to be an Activity; otherwise the exception is caught and null
                // is returned. getResult blocks until the account manager answers.
                amf = accountManager.getAuthToken(acc, "grandcentral", null, (Activity)c, null, null);
                newToken = amf.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                // invalidate the cached token so that a fresh one is fetched below
                accountManager.invalidateAuthToken(acc.type, newToken);
                String token = new String(
                    Base64.decode(settings.getString("AuthToken", ""), Base64.DEFAULT)
                );
                if (!newToken.equals(token)) {
                  accountManager.invalidateAuthToken(acc.type, token); // same as above, only obsolete tokens get cleared
                }
                // The token fetched after the invalidations above is the one the client is built
                // with.
                amf = accountManager.getAuthToken(acc, "grandcentral", null, (Activity)c, null, null); // again
                newToken = amf.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                v = new VoiceClient(newToken);
              }
            }
            else
              v = new VoiceClient(un, pw);
            
            // On success the tokens and number are written back Base64-encoded, the form the
            // fetchNewKeys path decodes, so a later call can reuse them without logging in.
            SharedPreferences.Editor edit = settings.edit();
            if (v != null)
            {
              edit.putString("AuthToken",
                Base64.encode(v.getAuthToken().getBytes(), Base64.DEFAULT));
              edit.putString("RnrKey",
                Base64.encode(v.getRnrSeToken().getBytes(), Base64.DEFAULT));
              edit.putString("GooglePhoneNumber",
                  Base64.encode(v.getFormattedNumber().getBytes(), Base64.DEFAULT));
              edit.commit();
            }
          }
        }
        catch (Exception e)
        {
          // do nothing here, v will still be null
        }
      }
    }
    return (v);
  }

}
