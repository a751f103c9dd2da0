/*
 * Handles the manual login button. It shows a progress dialog, reads the typed username and
 * password on the UI thread and passes them to a LoginThread. A LoginResultHandler turns the
 * thread's result codes into toasts or into closing the screen.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import hu.ralviro.voiceplus.AccountSettings;
import hu.ralviro.voiceplus.R;

public final class LoginClickListener implements View.OnClickListener {
	/**
	 * Package-private so that LoginResultHandler and LoginThread can reach the activity.
	 */
	AccountSettings settings;

	public LoginClickListener(AccountSettings settings) {
		this.settings = settings;
	}

	public final void onClick(View v) {
		ProgressDialog progressDialog = ProgressDialog.show(
				settings, null,
				"Checking account...", true, false,
				null);

		Handler loginResultHandler = new LoginResultHandler(
				this, progressDialog);
		String username = ((EditText) settings.findViewById(R.id.username))
				.getText().toString();
		String password = ((EditText) settings.findViewById(R.id.password))
				.getText().toString();

		new LoginThread(this, username, password, loginResultHandler)
				.start();
	}
}
