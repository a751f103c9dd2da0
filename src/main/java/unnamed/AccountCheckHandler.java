/*
 * Turns the result codes posted by AuthTokenThread into UI actions on the account chooser
 * activity, which it reaches through the listener's chooser field. Code 0 ends the activity with
 * result 1. Codes 1 and 3 only show a toast. Code 2 shows a toast and ends the activity with
 * result 2, returning the account name from msg.obj in an extra.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hu.ralviro.voiceplus.R;

/**
 * Built in onItemClick with the no-argument Handler constructor, so its messages run on the UI
 * thread that made it, where toasts and finish may be called.
 */
final class AccountCheckHandler extends Handler {
	private AccountItemClickListener chooser;
	private final ProgressDialog progressDialog;

	AccountCheckHandler(AccountItemClickListener chooser, ProgressDialog progressDialog) {
		super();
		this.chooser = chooser;
		this.progressDialog = progressDialog;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 0) {
			chooser.chooser.setResult(1);
			chooser.chooser.finish();

		} else if (msg.what == 1)
			Toast.makeText(chooser.chooser,
							chooser.chooser.getResources().getString(
									R.string.no_permission),
							Toast.LENGTH_LONG).show();
		else if (msg.what == 2) {
			Toast.makeText(chooser.chooser,
							chooser.chooser.getResources().getString(
									R.string.clientlogin_problem),
							Toast.LENGTH_LONG).show();

			Intent intent = new Intent();
			intent.putExtra("hu.ralviro.voiceplus.Settings.ACCOUNT_NAME",
					(String) msg.obj);

			chooser.chooser.setResult(2, intent);
			chooser.chooser.finish();
		} else if (msg.what == 3)
			Toast.makeText(chooser.chooser,
							chooser.chooser.getResources().getString(
									R.string.network_connection_error),
							Toast.LENGTH_SHORT).show();

		// dissmiss temp dialog
		try {
			// Reached for every code, unknown ones too, so the progress dialog from onItemClick
			// always closes; any exception thrown by dismiss is ignored.
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}
}
