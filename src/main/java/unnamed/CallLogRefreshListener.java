/*
 * On click, finds the CallLogListView registered under android.R.id.list in the CallLog activity
 * and calls refresh(true) on it.
 */
package unnamed;

import android.view.View;

import hu.ralviro.voiceplus.CallLog;
import hu.ralviro.voiceplus.CallLogListView;

public final class CallLogRefreshListener implements View.OnClickListener {
	private CallLog callLog;

	public CallLogRefreshListener(CallLog callLog) {
		this.callLog = callLog;
	}

	@Override
	public final void onClick(View view) {
		((CallLogListView) this.callLog.findViewById(android.R.id.list)).refresh(true);
	}
}
