/*
 * Receives the loader's result on the handler's thread. On what 0 it passes the list to
 * CallLogListView.updateItems; any other code is treated as an error. It then toasts and dismisses
 * the progress dialog.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hu.ralviro.voiceplus.CallLogListView;
import hu.ralviro.voiceplus.R;

import java.util.ArrayList;

public final class CallLogRefreshHandler extends Handler {
	private CallLogListView listView;
	private final boolean showToast;
	private final ProgressDialog progressDialog;

	public CallLogRefreshHandler(CallLogListView cllv, boolean showToast, ProgressDialog dialog) {
		super();
		this.listView = cllv;
		this.showToast = showToast;
		this.progressDialog = dialog;
	}

	@Override
	public final void handleMessage(Message msg) {
		int toastResource;
		// Success toasts only if requested, but an error always toasts.
		boolean actuallyShowToast = this.showToast;
		if (msg.what == 0) {
			ArrayList items = (ArrayList) msg.obj;
			CallLogListView.updateItems(this.listView, items);
			toastResource = R.string.refresh_calllog_success;
		} else {
			toastResource = R.string.refresh_calllog_error;
			actuallyShowToast = true;
		}
		if (actuallyShowToast) {
			Toast.makeText(this.listView.getContext(), this.listView.getResources().getString(toastResource), Toast.LENGTH_SHORT).show();
		}
		// Any exception from dismiss is swallowed, so it cannot undo the already finished list
		// update and toast.
		try {
			this.progressDialog.dismiss();
		} catch (Exception ignored) {
		}
	}
}
