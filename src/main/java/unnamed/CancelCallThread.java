/*
 * Holds one VoiceClient and, when started, asks it once to cancel its current call.
 */
package unnamed;

import java.io.IOException;

final class CancelCallThread extends Thread {
	private final VoiceClient client;

	CancelCallThread(CallTypeClickListener callTypeClickListener, VoiceClient client) {
		super();
		this.client = client;
	}

	/**
	 * Runs off the UI thread. An IOException from cancelCall is dropped and reported nowhere.
	 */
	@Override
	public final void run() {
		try {
			this.client.cancelCall();
		} catch (IOException ignored) {
		}
	}

}
