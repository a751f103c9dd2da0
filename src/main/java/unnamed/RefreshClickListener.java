/*
 * Starts a refresh of the callback-number list on click. It shows a progress dialog, binds it to a
 * RefreshHandler, and starts a RefreshWorker that reports back through that handler.
 */
package unnamed;

import android.app.ProgressDialog;
import android.view.View;

import hu.ralviro.voiceplus.CallbackNumberSettings;
import hu.ralviro.voiceplus.R;

public final class RefreshClickListener implements View.OnClickListener {

	/**
	 * Package-private so RefreshHandler can reach the screen through its owner.
	 */
	CallbackNumberSettings settings;

    public RefreshClickListener(CallbackNumberSettings _settings) {
        settings = _settings;
    }

    public final void onClick(View view) {
        // Indeterminate and not cancelable, so it stays up until the handler dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(settings, null, 
                settings.getResources().getString(R.string.fw_list_refresh), true, false, null);

        final RefreshHandler handler = new RefreshHandler(this, progressDialog);

        new RefreshWorker(this, handler).start();
    }
}
