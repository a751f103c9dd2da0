/*
 * Watches outgoing call broadcasts. When the user is authenticated, call integration is on and a
 * callback number is visible, it cancels the dialled call and opens CallTypeSelector with the
 * number. First it moves values stored under older keys into the current layout. Static fields
 * carry state across broadcasts: the last redirected number and its time filter out repeats, and
 * skipNextCall, set by CallTypeSelector.placeDirectCall, lets one direct call through.
 */
package hu.ralviro.voiceplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import unnamed.Base64;
import unnamed.PackedStringCodec;

public class Caller extends BroadcastReceiver {

   private static String lastNumber;
   private static long lastCallTime;

   public static boolean skipNextCall = false;

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      SharedPreferences settings = context.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);

      // The following code converts Voice+ data created with previous app
      // version to new format.
      String username = settings.getString("Username", null);
      // "Username" exists only in the older layout and is removed below, so later broadcasts skip
      // this block.
      if (username != null) {
         SharedPreferences.Editor editor = settings.edit();
         boolean isAuth = settings.getBoolean("IsAuthenticated", false);
         if (isAuth) {
            if (username.length() > 0)
               editor.putString("PwHash", PackedStringCodec.encode(username, settings.getString("Password", "")));
            String token = settings.getString("AuthToken", "");
            String seToken = settings.getString("RnrKey", "");
            String phoneNumber = settings.getString("GooglePhoneNumber", "");
            editor.putString("AuthToken", Base64.encode(token.getBytes(), Base64.DEFAULT));
            editor.putString("RnrKey", Base64.encode(seToken.getBytes(), Base64.DEFAULT));
            editor.putString("GooglePhoneNumber", Base64.encode(phoneNumber.getBytes(), Base64.DEFAULT));
         }
         // discard unencrypted data, users may login again
         editor.remove("Username");
         editor.remove("Password");
         editor.commit();
      }

      int visibleCount = CallbackNumberSettings.loadVisibleNumbers(settings).size();
      if (settings.getBoolean("IsAuthenticated", false) && settings.getBoolean("IsOutgoingCallIntegration", false)) {
         if (visibleCount > 0) {
            if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
               String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
               if (number != null) {
                  // filter double call attempts for the same number
                  boolean sameNumber = lastNumber != null && lastNumber.equals(number);
                  // some carrier specific codes shouldn't be redirected
                  boolean serviceCode = number.length() > 0 && (number.charAt(0) == '*' || number.charAt(0) == '#');
                  // leave the call alone if we initiated it ourselves
                  if ((!sameNumber || !skipNextCall) && !serviceCode) {
                     // cancel a repeated request of the same number in a short span of time
                     if (sameNumber && SystemClock.elapsedRealtime() - lastCallTime < 3000)
                        setResultData(null);
                     else {
                        lastCallTime = SystemClock.elapsedRealtime();
                        lastNumber = number;
                        setResultData(null); // cancel the current outgoing call
                                             // attempt
                        Intent ni = new Intent(context, CallTypeSelector.class);
                        ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ni.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
                        context.startActivity(ni);
                     }
                  }
               }
               // The flag is cleared after each outgoing call seen here, so one skip covers a
               // single call.
               skipNextCall = false;
            }
         }
      }
   }
}
