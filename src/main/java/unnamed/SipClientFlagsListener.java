/*
 * Multi-choice listener that keeps the checked items as a bitmask in the SipClientFlags
 * preference, then refreshes the Settings list adapter.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Context;
import android.content.SharedPreferences;

import hu.ralviro.voiceplus.Settings;

public final class SipClientFlagsListener implements DialogInterface.OnMultiChoiceClickListener {

	private Settings settings;
	
	public SipClientFlagsListener(Settings inst) {
		settings = inst;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int index, boolean value) {
		
		int mask = 0;
		
		SharedPreferences settingsPreferences = settings.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
		int sipClientFlags = settingsPreferences.getInt("SipClientFlags", 0);
		
		// Item index maps to bit index: with flags 5 (binary 101), checking index 1 gives 7, and
		// unchecking index 0 gives 4. Java masks the shift count to five bits, so index 32 acts on
		// bit 0.
		if (value)
			mask = sipClientFlags | (1 << index);
		else
			mask = sipClientFlags & ~(1 << index);
		SharedPreferences.Editor editor = settingsPreferences.edit();
		editor.putInt("SipClientFlags", mask);
		// Committed synchronously before the redraw, so the adapter reads the new mask.
		editor.commit();
		Settings.getAdapter(settings).notifyDataSetChanged();
	}
}
