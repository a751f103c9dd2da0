package unnamed;

import android.content.DialogInterface;

import hu.ralviro.voiceplus.CallTypeSelector;

public final class SelectorCancelListener implements DialogInterface.OnCancelListener {

	private CallTypeSelector authenticator;
	
	public SelectorCancelListener(CallTypeSelector _authenticator) {
		authenticator = _authenticator;
	}
	
	/**
	 * Cancelling the chooser ends the whole activity, not just the dialog.
	 */
	public final void onCancel(DialogInterface dialog) {
		authenticator.finish();
	}
}
