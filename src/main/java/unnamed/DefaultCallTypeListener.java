/*
 * Dialog click listener that stores the clicked value as the DefaultCallType preference of the
 * Settings activity, then tells its list adapter to redraw.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;

import hu.ralviro.voiceplus.Settings;

public final class DefaultCallTypeListener implements DialogInterface.OnClickListener {
	
	private Settings settings;
	
	public DefaultCallTypeListener(Settings inst) {
		settings = inst;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int value) {
		
		SharedPreferences settingsPreferences = settings.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsPreferences.edit();
		// value is the dialog's which argument, an item position for list items, and it is stored
		// as given.
		editor.putInt("DefaultCallType", value);
		// A synchronous commit comes before the redraw, so the list shows the new value.
		editor.commit();
		Settings.getAdapter(settings).notifyDataSetChanged();
		
	}
}
