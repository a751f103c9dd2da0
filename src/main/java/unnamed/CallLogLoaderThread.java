/*
 * Loads recent calls on a background thread and reports through the given Handler. what 0 carries
 * the list, and what 1 signals failure; these are the codes CallLogRefreshHandler distinguishes.
 */
package unnamed;

import android.os.Handler;

import hu.ralviro.voiceplus.CallLogListView;
import hu.ralviro.voiceplus.Settings;

import java.util.ArrayList;

public final class CallLogLoaderThread extends Thread {
	private CallLogListView listView;
	private final Handler handler;

	public CallLogLoaderThread(CallLogListView cllv, Handler h) {
		super();
		this.listView = cllv;
		this.handler = h;
	}

	@Override
	public final void run() {
		VoiceClient client = Settings.loadCredentials(this.listView.getContext(), true);
		if (client != null) {
			ArrayList calls = client.getRecentCalls();
			// A null or empty result is retried with loadCredentials(..., false). If that returns
			// no client, the first, possibly empty, list is still sent as a success.
			if (calls == null || calls.size() == 0) {
				client = Settings.loadCredentials(this.listView.getContext(), false);
				if (client != null) {
					calls = client.getRecentCalls();
				}
			}
			if (calls != null) {
				handler.sendMessage(handler.obtainMessage(0, calls));
			} else {
				handler.sendEmptyMessage(1);
			}
		} else {
			this.handler.sendEmptyMessage(1);
		}
	}
}
