/*
 * Builds the floating image shown while a sortable list row is dragged. It captures the row as a
 * bitmap and adds it, as a translucent ImageView, in its own window placed exactly over the row.
 * The public fields keep the window manager, the layout params and the pointer offsets, so the
 * caller can move or remove the shadow later.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import hu.ralviro.voiceplus.SortableListView;

public final class DragShadow {
	public final WindowManager windowManager;
	public final WindowManager.LayoutParams layoutParams;
	public ImageView imageView;
	public final SortableItem item;
	public final int offsetY;
	public final int rawOffsetY;
	public final int height;
	public Bitmap bitmap;

	public DragShadow(SortableListView listView, Context context, SortableItem item,
			ViewGroup itemView, MotionEvent me) {
		this.item = item;

		// Calculate the pointer and item view offsets.
		int pointerY = (int) me.getY();
		// offsetY is the finger's position inside the row. rawOffsetY is the list's offset on
		// screen, taken from the gap between the raw and the view-relative pointer Y.
		offsetY = pointerY - itemView.getTop();
		int rawY = (int) me.getRawY();
		rawOffsetY = rawY - pointerY;
		height = itemView.getHeight();

		itemView.setDrawingCacheEnabled(false);
		// Switching the cache off and on again drops any old cache, so getDrawingCache draws the
		// row as it looks now.
		itemView.setDrawingCacheEnabled(true);
		bitmap = Bitmap.createBitmap(itemView.getDrawingCache());
		layoutParams = new WindowManager.LayoutParams();

		layoutParams.gravity = Gravity.TOP;
		layoutParams.alpha = 0.65f;
		layoutParams.x = 0;
		// This equals the row's top plus the list's screen offset. For example, row top 100,
		// pointer 130 and raw 330 give offsetY 30, rawOffsetY 200 and y 300.
		layoutParams.y = pointerY - offsetY + rawOffsetY;

		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window is neither focusable nor touchable, so touches keep reaching the list
		// underneath while the shadow is shown.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;

		imageView = new ImageView(context);
		int backgroundColor = context.getResources().getColor(android.R.color.black);

		imageView.setBackgroundColor(backgroundColor);
		imageView.setImageBitmap(bitmap);

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(imageView, layoutParams);
	}
}
