/*
 * Dismisses the dialog on the back key and reports the key as handled; other keys return false so
 * the dialog processes them normally.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import hu.ralviro.voiceplus.Settings;

public final class SettingsDialogBackKeyListener implements DialogInterface.OnKeyListener {

	public SettingsDialogBackKeyListener(Settings inst) {
		
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		// Runs for both the down and the up event of back; exceptions from dismiss are dropped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {}
			return true;
		}
		return false;
		
	}
	
}
