package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import hu.ralviro.voiceplus.CallTypeSelector;
import hu.ralviro.voiceplus.R;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
	private CallTypeSelector selector;

	public DialogCancelListener(CallTypeSelector selector) {
		this.selector = selector;
	}

	/**
	 * Cancelling the dialog restores the activity's own look: it clears FLAG_BLUR_BEHIND,
	 * sets a black background and shows the main layout.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		Window w = this.selector.getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		w.setBackgroundDrawableResource(R.drawable.black);
		this.selector.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
	}
}
