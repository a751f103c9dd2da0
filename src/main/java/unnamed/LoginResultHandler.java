/*
 * Maps the codes posted by LoginThread to UI actions on the AccountSettings activity. Code 0 ends
 * the activity with result 5. Codes 1 to 4 show toasts for bad credentials, second-factor failure,
 * captcha and generic failure. Any other value, such as the 5 sent for unexpected exceptions,
 * shows the network error toast.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hu.ralviro.voiceplus.R;

/**
 * Built on the UI thread in onClick, so its messages run there.
 */
final class LoginResultHandler extends Handler {
	private LoginClickListener owner;
	private final ProgressDialog dialog;

	LoginResultHandler(LoginClickListener owner, ProgressDialog dialog) {
		super();
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 0) {
			owner.settings.setResult(5);
			owner.settings.finish();
		} else if (msg.what == 1)
			Toast.makeText(
					owner.settings,
					owner.settings
							.getResources()
							.getString(
									R.string.invalid_username_or_password),
					Toast.LENGTH_SHORT).show();
		else if (msg.what == 2)
			Toast.makeText(
					owner.settings,
					owner.settings
							.getResources()
							.getString(
									R.string.login_failed_2step_auth),
					Toast.LENGTH_SHORT).show();
		else if (msg.what == 3)
			Toast.makeText(
					owner.settings,
					owner.settings
							.getResources()
							.getString(
									R.string.login_failed_captcha_required),
					Toast.LENGTH_SHORT).show();

		else if (msg.what == 4)
			Toast.makeText(
					owner.settings,
					owner.settings.getResources().getString(
							R.string.login_failed), Toast.LENGTH_LONG)
					.show();
		else
			Toast.makeText(
					owner.settings,
					owner.settings
							.getResources()
							.getString(
									R.string.network_connection_error),
					Toast.LENGTH_SHORT).show();

		// dissmiss temp dialog
		try {
			// Runs for every code, so the dialog always closes; exceptions from dismiss are
			// ignored.
			dialog.dismiss();
		} catch (Exception e) {
		}
	}
}
