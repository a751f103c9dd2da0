package unnamed;

import android.content.DialogInterface;

import hu.ralviro.voiceplus.CallTypeSelector;

public final class DialogCancelListener2 implements DialogInterface.OnCancelListener {

	private CallTypeSelector authenticator;
	
	public DialogCancelListener2(CallTypeSelector _authenticator) {
		authenticator = _authenticator;
	}
	
	/**
	 * Cancelling the chooser ends the whole activity, not just the dialog.
	 */
	public final void onCancel(DialogInterface dialog) {
		authenticator.finish();
	}
}
