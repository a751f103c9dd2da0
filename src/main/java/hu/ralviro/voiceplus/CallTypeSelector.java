package hu.ralviro.voiceplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import unnamed.CallTypeClickListener;
import unnamed.DialogCancelListener;
import unnamed.SelectorCancelListener;
import unnamed.DialogItemClickListener;
import unnamed.CallbackCallThread;
import unnamed.CallbackEntry;
import unnamed.PackedStringCodec;
import unnamed.VoiceClient;

/**
 * 
 * This is the initial intermediary activity that starts a call with a Voice+
 * callback number based on user input, or signals that direct call should be
 * made using the untouched intent.
 * 
 * 
 */
public class CallTypeSelector extends Activity {

   final static int DLGID_CALLBACKSEL = 0;

   private VoiceClient credentials;

   private PackedStringCodec session;

   public static VoiceClient getCredentials(CallTypeSelector currentActivity) {
      return currentActivity.credentials;
   }

   public static void setCredentials(CallTypeSelector currentActivity, VoiceClient v) {
      currentActivity.credentials = v;
   }

   public static PackedStringCodec getSession(CallTypeSelector currentActivity) {
      return currentActivity.session;
   }

   private ProgressDialog progressDialog = null;

   /**
    * This only drops the reference and does not dismiss the dialog itself.
    */
   public static void clearProgressDialog(CallTypeSelector currentActivity,
         ProgressDialog progressDialog) {
      currentActivity.progressDialog = null;
   }

   public static ProgressDialog getProgressDialog(CallTypeSelector currentActivity) {
      return currentActivity.progressDialog;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // blur whatever is behind the selector
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

      setContentView(R.layout.calltypeselector);

      ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelCall);
      cancelButton.setOnClickListener(new CallTypeClickListener(this));

      PackedStringCodec session = new PackedStringCodec(this);

      SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);

      // Entries begin with one label per visible number, in items order, so a dialog position
      // below items.size() is also an index into items.
      session.items = CallbackNumberSettings.loadVisibleNumbers(settings);
      for (CallbackEntry fe : session.items)
        session.entries.add(fe.name + " callback: " + fe.number);

      Intent intent = getIntent();
       String action = intent.getAction();
       // Any other action, or no action, takes the call path.
       boolean isSms = action != null && (action.equals(Intent.ACTION_SENDTO) || action.equals(Intent.ACTION_VIEW));
       if (isSms)
      {
        /* SMS triggered by ACTION_SENDTO or ACTION_VIEW.
         * Supplied data might specify what other party is intended */
        Uri uri = intent.getData();
        if (uri != null)
        {
          session.label = uri.toString();
          if (session.label.startsWith("mailto:")) // inbuilt mail app fixup
            session.label = session.label.substring("mailto:".length());
          int begin = session.label.indexOf('<'); // inbuilt mail fixup
          if (begin >= 0)
          {
            begin += 1;
            session.label = session.label.substring(begin, session.label.indexOf('>'));
          }
          session.label = session.label.replace("%40", "@"); // more mail fixup
        }
      }
      // CALL initiated by pressing hard or soft button (on a phone or dialer page)
      // Real phone number should be specified as extra data.
      else
      {
        // These come after the callback entries, at positions items.size() and items.size() + 1.
        session.entries.add("Phone");
        session.entries.add("Phone & disable Voice+");
        session.label = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
      }

      this.session = session;

      // 0 means ask with the chooser. Any other value calls through the first visible callback
      // number at once, or asks when there is none.
      int callType = settings.getInt("DefaultCallType", 0);
      if (callType == 0 || session.items.isEmpty())
        showDialog(DLGID_CALLBACKSEL);
      else
      // starts the call with the first number listed
      {
        startCall(0);
      }
   }

   @Override
   protected void onPause() {
      // cancel the progress dialog in case the activity is backgrounded
      if (progressDialog != null) {
         try {
            progressDialog.cancel();
            progressDialog = null;
         }
         catch (Exception e) {
         }
      }
      super.onPause();
   }

   public static void startCallFrom(CallTypeSelector cts, int callType) {
      cts.startCall(callType);
   }

   /**
    * callType is an index into session.items, so it must be below items.size(). The "Phone"
    * entries are not valid here.
    */
   private void startCall(int callType) {
      TextView tv = (TextView) findViewById(R.id.app_name_header);
      tv.setText(getResources().getString(R.string.app_name));

      tv = (TextView) findViewById(R.id.comment_header);
      tv.setText(getResources().getString(R.string.wait_for_callback));

      // The user cannot cancel this dialog, but the cancel() in onPause still runs
      // DialogCancelListener.
      progressDialog = ProgressDialog.show(this,null,
            getResources().getString(R.string.call) + ": " + session.label, true,
            false, new DialogCancelListener(this));

      CallbackEntry callbackNumber = (CallbackEntry) session.items.get(callType);
      (new CallbackCallThread(this,callbackNumber)).start();
   }

   public static void placeDirectCall(CallTypeSelector cts) {
      // app will call the original number, don't intercept
      Caller.skipNextCall = true;
      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
            + cts.session.label));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      cts.startActivity(intent);            
   }   

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case DLGID_CALLBACKSEL:
         // The activity keeps this dialog after the first showDialog, so entries must be complete
         // before then.
         dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
               .setItems(session.entries.toArray(new String[0]), new DialogItemClickListener(this))
               .setOnCancelListener(new SelectorCancelListener(this)).setIcon(R.drawable.icon)
               .create();
         break;
      }
      return (dialog);
   }
}
