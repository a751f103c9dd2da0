/*
 * Starts an account check when a row in the account list is tapped. It shows a progress dialog
 * that cannot be cancelled, builds an AccountCheckHandler holding that dialog, and runs an
 * AuthTokenThread for the tapped account so the token request stays off the UI thread.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import hu.ralviro.voiceplus.AccountChooser;

public final class AccountItemClickListener implements AdapterView.OnItemClickListener {

	/**
	 * Package-private so that AccountCheckHandler and AuthTokenThread can reach the activity
	 * through this listener.
	 */
	AccountChooser chooser;

	private final Account[] accounts;
	private final AccountManager manager;

	public AccountItemClickListener(AccountChooser chooser, Account[] accounts,
			AccountManager manager) {
		this.chooser = chooser;
		this.accounts = accounts;
		this.manager = manager;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// show temp dialog
		ProgressDialog progressDialog = ProgressDialog.show(chooser, null,
				"Checking account...", true, false, null);

		Handler accountCheckHandler = new AccountCheckHandler(this, progressDialog);
		// The list position indexes this array directly, so the list's rows must be in the same
		// order as accounts.
		Account account = accounts[position];
		new AuthTokenThread(this, manager, account, accountCheckHandler).start();
	}
}
