/*
 * Closes a dialog when the back key is pressed and consumes that key; every other key goes to the
 * dialog's default handling.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import hu.ralviro.voiceplus.Settings;

public final class DialogBackKeyListener implements DialogInterface.OnKeyListener {

	public DialogBackKeyListener(Settings inst) {
		
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		// Both the down and the up event of back reach this listener, and each one is consumed;
		// any exception from dismiss is ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {}
			return true;
		}
		return false;
		
	}	
}
