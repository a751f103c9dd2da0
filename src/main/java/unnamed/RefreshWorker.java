/*
 * Refreshes the stored callback numbers off the UI thread and reports the outcome through the
 * Handler: message 0 for success, 1 for failure.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import hu.ralviro.voiceplus.CallbackNumberSettings;
import hu.ralviro.voiceplus.Settings;

/**
 * Background thread to load phone numbers from GV
 */
final class RefreshWorker extends Thread {

	private final Handler handler;
	
	private RefreshClickListener settingsHolder;
	
	RefreshWorker(RefreshClickListener hld, Handler hdlr) {
		super();
		settingsHolder = hld;
		handler = hdlr;
	}

	@Override
	public final void run() {
		VoiceClient vc = null;
		
		SharedPreferences settings = settingsHolder.settings.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
		
		PhoneNumber[] result = null;
		// True tries the stored tokens; a null client means nothing could be loaded, and the
		// fresh-login retry is skipped too.
		vc = Settings.loadCredentials(settingsHolder.settings, true);
		if (vc != null) {
			result = vc.getForwardingPhones();
			// An empty list counts as a miss here, so a fresh login gets a second try.
			if (result == null || result.length == 0) {
				//try secondary account if exists
				vc = Settings.loadCredentials(settingsHolder.settings, false);
				if (vc != null)
					result = vc.getForwardingPhones();
			}
		}
		if (result != null) {
			CallbackNumberSettings.updateNumbers(settings, result);
			handler.sendEmptyMessage(0);
		} else
			handler.sendEmptyMessage(1);
		
	}
}
