/*
 * Lets the user reorder rows of this ListView by dragging a row by its icon view. On a touch-down
 * over that handle, onInterceptTouchEvent builds a DragShadow for the row, puts a shared spacer
 * item into the row's adapter slot and records the slot in dragPosition. While dragState is set,
 * onTouchEvent moves the floating shadow, walks the spacer toward the row under the shadow's
 * middle and scrolls near the top or bottom edge. On up or cancel, the dragged item goes back into
 * the spacer's final slot and the shadow is torn down. The adapter must be a SortableListAdapter.
 */
package hu.ralviro.voiceplus;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import unnamed.DragShadow;
import unnamed.SortableItem;
import unnamed.SortableListAdapter;

public class SortableListView extends ListView {

	/**
	 * One static spacer instance marks the landing slot, so every list of this class shares the
	 * same object.
	 */
	private static final SortableItem placeholderItem = new SortableItem(SortableItem.TYPE_SPACER, null);

	private SortableListAdapter adapter = null;
	/**
	 * Set when a drag starts and cleared on up or cancel; onTouchEvent checks it for null to
	 * decide whether to handle the event itself.
	 */
	private DragShadow dragState = null;

	/**
	 * Adapter index that holds the spacer during a drag.
	 */
	private int dragPosition = 0;
	private int scrollStep = 10;



	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources r = context.getResources(); 
		// Ten density-independent pixels, e.g. 15 px on a screen with density 1.5.
		scrollStep = (int)(10 * r.getDisplayMetrics().density);
	}




	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				int x = (int)ev.getX();
				int y = (int)ev.getY();

				// pointToPosition gives -1 when no row is under the touch, and then normal
				// interception runs.
				int itemPosition = pointToPosition(x, y);
				if (itemPosition == -1)
					break;

				// getChildAt counts only visible children, so the adapter position is shifted by
				// the first visible position.
				ViewGroup item = (ViewGroup) getChildAt(itemPosition - getFirstVisiblePosition());

				View handle = item.findViewById(R.id.icon);				
				// A drag starts only at or right of 8 px before the icon's left edge; rows without
				// that view never start one.
				if (handle == null || x < handle.getLeft() - 8)
					break;

				if (adapter == null)
					adapter = (SortableListAdapter) getAdapter();

				// Positions at or past the adapter's count are not dragged.
				if (itemPosition >= adapter.getCount())
					break;

				Object dragItem = adapter.getItem(itemPosition);
				dragState = new DragShadow(this, getContext(), (SortableItem) dragItem, item, ev);

				// Rebinding the existing row view through getView shows the spacer right away,
				// without a full data-set refresh.
				adapter.setItem(itemPosition, placeholderItem);
				dragPosition = itemPosition;
				adapter.getView(itemPosition, item, null); /*drag hack*/
				
		        // Vibratin' Highlander!
		        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		        if (vibrator != null) vibrator.vibrate(30);
				// The down event is not claimed here; the drag state set above drives the later
				// events handled in onTouchEvent.
				return false;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragState == null)
			return super.onTouchEvent(ev);

		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				int x = (int)ev.getX();
				int y = (int)ev.getY();
				// Shadow top = finger y minus the grab offset inside the row plus rawOffsetY.
				dragState.layoutParams.y = y - dragState.offsetY + dragState.rawOffsetY;
				dragState.windowManager.updateViewLayout(dragState.imageView, dragState.layoutParams);

				// The target row is the one under the shadow's vertical middle: the shadow top
				// plus half its height.
				int itemPosition = pointToPosition(x, y - dragState.offsetY + dragState.height / 2);
				if (itemPosition == -1 || itemPosition >= adapter.getCount()) break;
				/* enforce skipping autodivider above */
				if (itemPosition == 0)
					itemPosition = 1;
					
				if (itemPosition != dragPosition) {
					// The spacer moves one slot per pass, so each item it passes shifts by one.
					// Example: dragPosition 2, target 5 moves the items at 3, 4 and 5 up to 2, 3
					// and 4, and the spacer ends at 5.
					int direction = itemPosition - dragPosition > 0 ? 1 : -1;

					int i = dragPosition;
					do {
						i += direction;

						SortableItem tmp = (SortableItem) adapter.getItem(i);
						adapter.setItem(i, placeholderItem);
						adapter.setItem(dragPosition, tmp);

						int base = getFirstVisiblePosition();
						adapter.getView(i, getChildAt(i - base),
							null /*drag hack*/);
						adapter.getView(dragPosition, getChildAt(dragPosition - base),
							null /*drag hack*/);

						dragPosition = i;

					} while (i != itemPosition); 
				}
	
				int height = getHeight();
				int scrollBy = 0;
				// Each edge band is height / 3.5 tall, e.g. 228 px of an 800 px list; each move
				// event inside a band scrolls by scrollStep.
				int barH = (int)(height / 3.5f);
				//size of sensitive area
				if (y < barH) {
					scrollBy = -scrollStep;

				} else if (y > height - barH) {
					scrollBy = scrollStep;
				}
					
				if (scrollBy != 0) {
					// Re-pins the row under the finger scrollBy pixels away from its current top.
					// When no row is found, getChildAt returns null and nothing scrolls.
					int pos = pointToPosition(x, y);
					View v = getChildAt(pos - getFirstVisiblePosition());
					if (v != null) 
						setSelectionFromTop(pos, v.getTop() - scrollBy);
				}

				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				SortableItem animItem = dragState.item;
				// The dragged item takes the spacer's slot, which fixes the new order.
				adapter.setItem(dragPosition, animItem);
				adapter.getView(dragPosition, getChildAt(dragPosition - getFirstVisiblePosition()),
					null /*drag hack*/);

				dragPosition = 0;
				// The floating image is removed from the window and its bitmap recycled before
				// dragState is cleared.
				dragState.windowManager.removeView(dragState.imageView);
				dragState.imageView.setVisibility(View.INVISIBLE);
				dragState.imageView = null;
				if (dragState.bitmap != null) {
					dragState.bitmap.recycle();
					dragState.bitmap = null;
				}
				dragState = null;
				break;
			}

		}

		// All events are consumed during a drag, so the list does not scroll or click on its own.
		return true;
	}
}
