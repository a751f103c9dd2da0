/*
 * Shows the login form with the username field filled in before the user types. A name passed in
 * the starting intent wins. Otherwise, when the preferences say the user is authenticated, the
 * field gets the first value packed into "PwHash". The logout button is visible only when
 * authenticated, and the save button hands the form to a login listener.
 */
package hu.ralviro.voiceplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import unnamed.PackedStringCodec;
import unnamed.SettingsCancelListener;
import unnamed.LoginClickListener;

public class AccountSettings extends Activity
{
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.account_settings);

      SharedPreferences settings = getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
      
      boolean isAuth = settings.getBoolean("IsAuthenticated", false);
      
      /* check if this activity was supplied an initial username to fill in */
      Intent i = getIntent();
      String usernameExtra = null;
      if (i != null)
        usernameExtra = i.getStringExtra(Settings.SETTINGS_ACCOUNT_NAME);
      // The extra is null when there is no intent or no such extra, and then the stored name is
      // used. With neither, the field keeps its layout default.
      if (usernameExtra != null)
        ((EditText)findViewById(R.id.username)).setText(usernameExtra);
      else if (isAuth)
      {
        String username = settings.getString("PwHash", "");
        username = PackedStringCodec.decodeFirst(username, "");
        ((EditText)findViewById(R.id.username)).setText(username);
      }

      // hide logout button if we weren't logged in anyway
      Button logoutButton = (Button)this.findViewById(R.id.logout_button);
      logoutButton.setOnClickListener(new SettingsCancelListener(this));
      if (isAuth)
        logoutButton.setVisibility(View.VISIBLE);
      else
        logoutButton.setVisibility(View.INVISIBLE);

      ((Button)this.findViewById(R.id.save)).setOnClickListener(new LoginClickListener(this));
   }
}
