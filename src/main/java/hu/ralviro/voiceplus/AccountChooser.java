/*
 * Lists the device's accounts of type "com.google" as a single-choice list and hands a tap to a
 * listener that gets this activity, the account array and the manager. onCreate does all the
 * wiring and keeps no fields. The logout button goes to a cancel listener, and the new-account
 * button goes to another listener. The logout button is shown only when the "VoicePlusSettings"
 * preferences say the user is authenticated.
 */
package hu.ralviro.voiceplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountItemClickListener;
import unnamed.CancelChooserListener;
import unnamed.OtherAccountChooserListener;

public class AccountChooser extends Activity
{
  
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.account_chooser);
      
      ListView lv = (ListView)findViewById(android.R.id.list);
      
      List<String> accounts = new ArrayList<String>();
      AccountManager accountManager = AccountManager.get(this);
      Account[] accountArray = accountManager.getAccountsByType("com.google");
      for (Account account:accountArray)
      {
        accounts.add(account.name);
      }
      
      ArrayAdapter<String> aa;
      // Names are added in the same order as accountArray, so a tapped list position is also that
      // account's index in the array given to the listener below.
      aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, accounts.toArray(new String[0]));
      lv.setAdapter(aa);
      
      ListView.OnItemClickListener listener = new AccountItemClickListener(this, accountArray,accountManager);
      
      lv.setOnItemClickListener(listener);
      
      // hide logout button if we weren't logged in anyway
      Button logoutButton = (Button)this.findViewById(R.id.logout_button);
      logoutButton.setOnClickListener(new CancelChooserListener(this));

      SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
      boolean isAuth = settings.getBoolean("IsAuthenticated", false);
      // INVISIBLE rather than GONE keeps the button's space in the layout, so the other views do
      // not shift between the two states.
      if (isAuth)
        logoutButton.setVisibility(View.VISIBLE);
      else
        logoutButton.setVisibility(View.INVISIBLE);

      ((Button)this.findViewById(R.id.new_button)).setOnClickListener(new OtherAccountChooserListener(this));
   }
   
}
