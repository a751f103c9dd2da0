/*
 * Handles a button in the account chooser by ending the activity with result code 3, which differs
 * from the 4 used by CancelChooserListener so the caller can tell the two buttons apart.
 */
package unnamed;

import android.view.View;

import hu.ralviro.voiceplus.AccountChooser;

public final class OtherAccountChooserListener implements View.OnClickListener {

	private AccountChooser chooser;

	public OtherAccountChooserListener(AccountChooser chooser) {
		this.chooser = chooser;
	}

	public final void onClick(View v) {
		chooser.setResult(3);
		chooser.finish();
	}
}
