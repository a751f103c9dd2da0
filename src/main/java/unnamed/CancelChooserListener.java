/*
 * Handles the account chooser's cancel button by ending the activity with result code 4, the same
 * code SettingsCancelListener uses.
 */
package unnamed;

import android.view.View;

import hu.ralviro.voiceplus.AccountChooser;

public final class CancelChooserListener implements View.OnClickListener {
	private AccountChooser chooser;

	public CancelChooserListener(AccountChooser chooser) {
		this.chooser = chooser;
	}

	public final void onClick(View v) {
		chooser.setResult(4);
		chooser.finish();
	}
}
