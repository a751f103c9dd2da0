/*
 * Ties a dialog's cancel event to the one CallTypeSelector the constructor receives.
 */
package unnamed;

import android.content.DialogInterface;

import hu.ralviro.voiceplus.CallTypeSelector;

public final class SelectorCancelListener implements DialogInterface.OnCancelListener {

	private CallTypeSelector selector;
	
	public SelectorCancelListener(CallTypeSelector selector) {
		this.selector = selector;
	}
	
	/**
	 * Cancelling the chooser ends the whole activity, not just the dialog.
	 */
	public final void onCancel(DialogInterface dialog) {
		selector.finish();
	}
}
