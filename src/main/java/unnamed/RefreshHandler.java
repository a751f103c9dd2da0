/*
 * Receives the refresh result. A what of 0 counts as success and rebuilds the settings list, while
 * any other value keeps the error text. In both cases a short toast is shown and the progress
 * dialog is closed.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hu.ralviro.voiceplus.CallbackNumberSettings;
import hu.ralviro.voiceplus.R;

final class RefreshHandler extends Handler {

	private RefreshClickListener owner;
	private final ProgressDialog progressDialog;

	RefreshHandler(RefreshClickListener owner,
			ProgressDialog progressDialog) {
		// The no-argument Handler binds to the Looper of the thread that builds it, here the one
		// running the click.
		super();
		this.owner = owner;
		this.progressDialog = progressDialog;
	}

	public final void handleMessage(Message msg) {
		int message = R.string.refresh_error;

		if (msg.what == 0) {
			message = R.string.refresh_success;
			CallbackNumberSettings.rebuildList(owner.settings);
		}

		Toast.makeText(owner.settings, owner.settings.getResources().getString(message), 
				Toast.LENGTH_SHORT).show();

		// Exceptions from dismiss are ignored, so closing the dialog cannot throw out of
		// handleMessage.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {;}
	}
}
