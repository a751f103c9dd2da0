/*
 * Logs in with a typed username and password off the UI thread, saves the session to the
 * VoicePlusSettings preferences and posts a result code to LoginResultHandler. On success it
 * stores the same keys as AuthTokenThread, but sets IsStoredGoogleAccount to false and packs the
 * real password into PwHash. Every failure path first commits IsAuthenticated as false, so other
 * screens stop treating the account as logged in, and then posts its code.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import hu.ralviro.voiceplus.CallbackNumberSettings;

import org.apache.http.auth.AuthenticationException;

final class LoginThread extends Thread {
	private LoginClickListener owner;
	private final String username;
	private final String password;
	private final Handler handler;

	LoginThread(LoginClickListener owner, String username,
			String password, Handler handler) {
		super();
		this.owner = owner;
		this.username = username;
		this.password = password;
		this.handler = handler;
	}

	public final void run() {
		SharedPreferences prefs = owner.settings.getSharedPreferences(
				"VoicePlusSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		try {
			VoiceClient vc = new VoiceClient(username, password);

			PhoneNumber[] fwph = vc.getForwardingPhones();

			String pwhash = PackedStringCodec.encode(username, password);
			editor.putBoolean("IsAuthenticated", true);
			editor.putBoolean("IsStoredGoogleAccount", false);
			editor.putString("PwHash", pwhash);
			editor.putString(
					"AuthToken",
					Base64.encode(vc.getAuthToken().getBytes(),
							Base64.DEFAULT));
			editor.putString("RnrKey",
					Base64.encode(vc.getRnrSeToken().getBytes(),
							Base64.DEFAULT));
			editor.putString(
					"GooglePhoneNumber",
					Base64.encode(vc.getFormattedNumber()
							.getBytes(), Base64.DEFAULT));
			editor.commit();

			CallbackNumberSettings.updateNumbers(prefs, fwph);
			handler.sendEmptyMessage(0);
		} catch (AuthenticationException e1) {
			editor.putBoolean("IsAuthenticated", false);
			editor.commit();
			// The exception message picks the code: "BadAuthentication,InvalidSecondFactor" gives
			// 2, "CaptchaRequired," gives 3, and every other message, "BadAuthentication,"
			// included, gives 1.
			if (e1.getMessage().equals(
					"BadAuthentication,InvalidSecondFactor"))
				handler.sendEmptyMessage(2);
			else if (e1.getMessage().equals("CaptchaRequired,")) {
				handler.sendEmptyMessage(3);
			} else if (e1.getMessage().equals("BadAuthentication,"))
				handler
						.sendEmptyMessage(1);
			else
				handler
						.sendEmptyMessage(1);
		} catch (IllegalAccessException e) {
			// IllegalAccessException gives code 4. Any other exception gives 5, which
			// LoginResultHandler shows as a network error. The generic Exception clause must stay
			// last so it does not catch the specific cases first.
			editor.putBoolean("IsAuthenticated", false);
			editor.commit();
			handler.sendEmptyMessage(4);
		} catch (Exception e) {
			editor.putBoolean("IsAuthenticated", false);
			editor.commit();
			handler.sendEmptyMessage(5);
		}
	}
}
