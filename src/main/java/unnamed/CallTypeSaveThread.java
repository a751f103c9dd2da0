package unnamed;

import java.io.IOException;

final class CallTypeSaveThread extends Thread {
	private final VoiceClient store;

	CallTypeSaveThread(CallTypeClickListener callTypeClickListener, VoiceClient storeMe) {
		super();
		this.store = storeMe;
	}

	/**
	 * Runs off the UI thread. An IOException from cancelCall is dropped and reported nowhere.
	 */
	@Override
	public final void run() {
		try {
			this.store.cancelCall();
		} catch (IOException ignored) {
		}
	}

}
