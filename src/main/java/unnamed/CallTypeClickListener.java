/*
 * On click, starts a CancelCallThread with the selector's credentials, then finishes the selector;
 * the thread is started before finish is called.
 */
package unnamed;

import android.view.View;

import hu.ralviro.voiceplus.CallTypeSelector;

public final class CallTypeClickListener implements View.OnClickListener {
	private CallTypeSelector selector;

	public CallTypeClickListener(CallTypeSelector selector) {
		this.selector = selector;
	}

	@Override
	public final void onClick(View view) {
		new CancelCallThread(this, CallTypeSelector.getCredentials(this.selector)).start();
		this.selector.finish();
	}
}
