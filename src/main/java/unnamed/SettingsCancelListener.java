/*
 * Handles the manual login screen's cancel button by ending AccountSettings with result code 4,
 * without writing any preference.
 */
package unnamed;

import android.view.View;

import hu.ralviro.voiceplus.AccountSettings;

public final class SettingsCancelListener implements View.OnClickListener {
	private AccountSettings settings;

	public SettingsCancelListener(AccountSettings settings) {
		this.settings = settings;
	}

	public final void onClick(View v) {
		settings.setResult(4);
		settings.finish();
	}
}
