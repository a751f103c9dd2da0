/*
 * Adapts a list of HistoryEntry objects to list rows inflated from calllog_template_row, showing
 * the name as title and time plus optional details and cost as subtitle. The list reference passed
 * in is stored as is and indexed directly by position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.ralviro.voiceplus.CallLogListView;
import hu.ralviro.voiceplus.R;

import java.util.ArrayList;

public final class CallLogAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList items;

	public CallLogAdapter(CallLogListView cllv, Context c, ArrayList theItems) {
		this.inflater = LayoutInflater.from(c);
		this.items = theItems;
	}

	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int i) {
		return this.items.get(i);
	}

	@Override
	public final long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		View v = view;
		// A recycled row view is reused as is; only a null one is inflated.
		if (v == null) {
			v = this.inflater.inflate(R.layout.calllog_template_row, null);
		}
		HistoryEntry entry = (HistoryEntry) this.items.get(position);
		TextView tv = (TextView) v.findViewById(R.id.item_title);
		tv.setText(entry.name);
		tv = (TextView) v.findViewById(R.id.item_subtitle);
		String subtitle = entry.time;
		// Cost is appended only when details is present: time T, details D, cost C gives "T, D C",
		// while missing details gives just "T".
		if (entry.details != null) {
			subtitle = subtitle + ", " + entry.details;
			if (entry.cost != null) {
				subtitle = subtitle + " " + entry.cost;
			}
		}
		tv.setText(subtitle);
		return v;
	}
}
