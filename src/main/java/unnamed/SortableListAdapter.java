/*
 * Renders SortableItem values from a shared ArrayList as separator, spacer or two-line rows,
 * reusing one outer LinearLayout per row. setItem replaces an entry in place, so the list can
 * reorder items while getItemId keeps each row tied to its item's id.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.ralviro.voiceplus.R;

import java.util.ArrayList;

public final class SortableListAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	/**
	 * Stores the caller's list itself, not a copy. Entries must be SortableItem, because getItemId
	 * and getView cast them.
	 */
	private ArrayList items;

	private float density;

	public SortableListAdapter(Context context, ArrayList items) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
	}

	/**
	 * The number of items in the list.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */

	public final int getCount() {
		return items.size();
	}

	/**
	 * Returns the item at the given position.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */

	public final Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Use the item's own id as the row id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */

	public final long getItemId(int position) {
		SortableItem item = (SortableItem) items.get(position);
		return item.getId();
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */

	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		LinearLayout llRow = null;

		// A recycled row may hold any earlier layout, so the branches below look for the child
		// they need and re-inflate only when it is missing.
		if (convertView == null) {
			v = inflater.inflate(
					R.layout.sortablelistviewitem_template, null);
		} else {
			v = convertView;
		}

		llRow = (LinearLayout) v;
		SortableItem item = (SortableItem) items.get(position);

		if (item.isSeparator()) {
			View vSep = llRow.findViewById(R.id.separator);
			// No separator child means the row last held a regular row or a spacer, so its
			// children are replaced.
			if (vSep == null) {
				vSep = inflater.inflate(R.layout.sortablelistviewitem_separator, null);

				llRow.removeAllViews();
				llRow.addView(vSep, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			TextView tvItemTitle = (TextView) vSep.findViewById(R.id.item_title);
			tvItemTitle.setText(item.getTexts()[0]);

			// Resets any minimum height a spacer set earlier on this recycled view.
			llRow.setMinimumHeight(0);
		} else if (item.isSpacer()) {
			// spacer
			llRow.removeAllViews();
			// A spacer has no children and a minimum height of 58 dp; for example, density 1.5
			// gives 87 pixels. Because its children are removed, reusing it as another type
			// re-inflates that type's layout.
			llRow.setMinimumHeight((int) (58 * density));
		} else {
			// row
			View v1 = llRow.findViewById(R.id.settings);
			if (v1 == null) {
				v1 = inflater.inflate(
						R.layout.sortablelistviewitem_template_row, null);

				llRow.removeAllViews();
				llRow.addView(v1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			String[] texts = item.getTexts();

			TextView tvItemTitle = (TextView) v1.findViewById(R.id.item_title);
			tvItemTitle.setText(texts[0]);

			TextView tvItemSubtitle = (TextView) v1.findViewById(R.id.item_subtitle);
			// texts[1] is the subtext, which is null for items made with the type-and-text
			// constructor.
			tvItemSubtitle.setText(texts[1]);

			llRow.setMinimumHeight(0);
		}
		llRow.requestLayout();
		return v;
	}

	/**
	 * Replaces the entry in the shared list without notifying observers, so a redraw needs a
	 * separate notifyDataSetChanged call.
	 */
	public final void setItem(int position, SortableItem item) {
		items.set(position, item);
	}
}
