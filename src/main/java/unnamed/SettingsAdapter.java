/*
 * Drives the fixed six-row settings list. getView builds each row from the VoicePlusSettings
 * preferences, performAction runs the action for a tapped row, and onCheckedChanged saves the
 * outgoing-call checkbox. The rows are 0 outgoing call integration, 1 account, 2 callback numbers,
 * 3 default call type, 4 call log and 5 SIP client start. Local SharedPreferences variables are
 * also named settings, so the activity field is reached as this.settings.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import hu.ralviro.voiceplus.AccountChooser;
import hu.ralviro.voiceplus.AccountSettings;
import hu.ralviro.voiceplus.CallLog;
import hu.ralviro.voiceplus.CallbackNumberSettings;
import hu.ralviro.voiceplus.R;
import hu.ralviro.voiceplus.Settings;
import hu.ralviro.voiceplus.SwitchWidgetProvider;

public final class SettingsAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener {

	private LayoutInflater inflater;
	/**
	 * The owning activity, used to start activities, show dialogs, read strings and send
	 * broadcasts.
	 */
	private Settings settings;
	private Context context;

	public SettingsAdapter(Settings settings, Context context) {
		super();
		this.settings = settings;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public final int getCount() {
		// Matches the six cases in getView and performAction; changing it means updating both
		// switches.
		return 6;
	}

	public final boolean areAllItemsEnabled() {
		return false;
	}

	public final boolean isEnabled(int position) {
		return true;
	}

	public final Object getItem(int position) {
		return position;
	}

	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Each call inflates a new row and ignores convertView for valid positions, so a row always
	 * shows the current preferences. Only an out-of-range position returns convertView unchanged.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		SharedPreferences settings = context.getSharedPreferences(
				"VoicePlusSettings", Context.MODE_PRIVATE);
		View v;
		switch (position) {
		case 0: // outgoing call integration
			v = inflater.inflate(
					R.layout.settings_template_row_is_outgoing_call_integration,
					null);
			CheckBox cb = (CheckBox) v.findViewById(R.id.cb_is_out_call);
			cb.setChecked(settings.getBoolean("IsOutgoingCallIntegration",
					false));
			// The listener is attached after setChecked, so restoring the saved state does not
			// fire onCheckedChanged and rewrite the preference.
			cb.setOnCheckedChangeListener(this);
			break;
		case 1: // account
			v = inflater.inflate(
					R.layout.settings_template_row_account, null);
			TextView tvAccountSubtitle = (TextView) v
					.findViewById(R.id.item_subtitle);

			if (settings.getBoolean("IsAuthenticated", false)) {
				String text;

				// The account text comes from the stored PwHash through
				// PackedStringCodec.decodeFirst. The phone number comes from the Base64
				// GooglePhoneNumber value that AuthTokenThread and LoginThread write.
				text = PackedStringCodec.decodeFirst(
						settings.getString("PwHash", ""), "");

				String gphoneNumber = new String(Base64.decode(settings
						.getString("GooglePhoneNumber", ""), Base64.DEFAULT));
				// With a number, the subtitle reads "text - number"; with an empty number, it
				// shows just the text.
				tvAccountSubtitle.setText((gphoneNumber.length() > 0) ? text
						+ " - " + gphoneNumber : text);
			} else
				tvAccountSubtitle
						.setText(R.string.settings_not_configured);
			break;
		case 2:
			v = inflater.inflate(
					R.layout.settings_template_row_callback_numbers, null);

			TextView tv = (TextView) v.findViewById(R.id.item_subtitle);
			if (settings.getBoolean("IsAuthenticated", false)) {
				CallbackEntry[] cbnumbers = CallbackNumberSettings
						.loadCallbackNumbers(settings);

				boolean hasUnhidden = false;
				TableLayout table = (TableLayout) v.findViewById(R.id.table);
				// Only entries with visibility 0 get a table row. If none do, the subtitle says
				// not configured, the same as when logged out.
				for (CallbackEntry cbn : cbnumbers) {
					if (cbn.visibility == 0) {
						// add to table
						TableRow tr = (TableRow) inflater.inflate(
								R.layout.settings_template_row_callback_numbers_tablerow, null);
						TextView tv1 = (TextView) tr
								.findViewById(R.id.column1);
						TextView tv2 = (TextView) tr
								.findViewById(R.id.column2);
						tv1.setText(cbn.name + ":");
						tv2.setText(cbn.number);
						table.addView(tr);
						hasUnhidden = true;
					}
				}
				if (hasUnhidden)
					tv.setText(R.string.settings_visible_numbers);
				else
					tv.setText(R.string.settings_not_configured);
			} else
				tv.setText(R.string.settings_not_configured);

			break;
		case 3: // default call action type
			v = inflater.inflate(
					R.layout.settings_template_row_defcalltype, null);
			TextView tvDefCallType = (TextView) v
					.findViewById(R.id.item_subtitle);

			// A value of 0 shows the ask text; any other stored value shows the other text.
			int defCallType = settings.getInt("DefaultCallType", 0);

			if (defCallType == 0)
				tvDefCallType
						.setText(R.string.def_calltype_ask);
			else
				tvDefCallType.setText(R.string.def_calltype_gv);
			break;
		case 4:
			v = inflater.inflate(
					R.layout.settings_template_row_calllog, null);
			break;
		case 5: // start sip client
			v = inflater.inflate(
					R.layout.settings_template_row_start_sip_client, null);
			TextView tvStartSipClient = (TextView) v
					.findViewById(R.id.item_subtitle);

			int startsipclient = settings.getInt("SipClientFlags", 0);

			String cbtext = "";

			// Each set bit adds one client name, joined by commas. For example, flags 5 (0x01 and
			// 0x04) give the csipsimple and fring names, and flags 0 give the none text.
			if ((startsipclient & 0x01) != 0) {
				if (cbtext.length() > 0)
					cbtext += ", ";
				cbtext += this.settings
						.getString(R.string.settings_sip_csipsimple);
			}
			if ((startsipclient & 0x02) != 0) {
				if (cbtext.length() > 0)
					cbtext += ", ";
				cbtext += this.settings
						.getString(R.string.settings_sip_sipdroid);
			}
			if ((startsipclient & 0x04) != 0) {
				if (cbtext.length() > 0)
					cbtext += ", ";
				cbtext += this.settings.getString(R.string.settings_sip_fring);
			}
			if (cbtext.length() != 0)
				tvStartSipClient.setText(cbtext);
			else
				tvStartSipClient
						.setText(R.string.settings_start_sip_client_none);
			break;
		default:
			// Reached only for positions outside 0 to 5.
			v = convertView;
		}

		return v;
	}

	/**
	 * Called with the tapped row's position. Rows 2 and 4 need IsAuthenticated; without it they
	 * only show the please_login toast.
	 */
	public final void performAction(Context context, int position) {
		SharedPreferences settings = context.getSharedPreferences(
				"VoicePlusSettings", Context.MODE_PRIVATE);

		switch (position) {
		case 0: // is outgoing select settings
			// ListView children cover only the visible rows, so the child index is the position
			// minus the first visible position. Toggling the checkbox then fires onCheckedChanged,
			// which saves the new state.
			LinearLayout llout = (LinearLayout) this.settings.getListView().getChildAt(
					position - this.settings.getListView().getFirstVisiblePosition());
			CheckBox cbout = (CheckBox) llout
					.findViewById(R.id.cb_is_out_call);
			cbout.toggle();
			break;
		case 1: // account
			AccountManager accountManager = AccountManager.get(this.settings);
			Account[] accounts = accountManager
					.getAccountsByType("com.google");
			Intent intent;
			// If the device has at least one Google account, the chooser activity opens; with
			// none, manual AccountSettings opens. Each uses its own request code, so Settings can
			// tell the replies apart.
			if (accounts.length > 0) { // use account chooser activity
				intent = new Intent(context, AccountChooser.class);
				this.settings.startActivityForResult(intent, Settings.ACCOUNT_CHOOSER);
			} else { // show manual settings dialog
				intent = new Intent(context, AccountSettings.class);
				this.settings.startActivityForResult(intent, Settings.ACCOUNT_SETTINGS);
			}

			break;
		case 2: // callback numbers
			if (settings.getBoolean("IsAuthenticated", false)) {
				intent = new Intent(context, CallbackNumberSettings.class);
				this.settings.startActivityForResult(intent, 0);
			} else
				Toast.makeText(
						this.settings,
						this.settings.getResources().getString(R.string.please_login),
						Toast.LENGTH_SHORT).show();
			break;
		case 3: // default call action type
			this.settings.showDialog(0);
			break;
		case 4: // call log
			if (settings.getBoolean("IsAuthenticated", false)) {
				intent = new Intent(context, CallLog.class);
				this.settings.startActivityForResult(intent, 0);
			} else
				Toast.makeText(
						this.settings,
						this.settings.getResources().getString(R.string.please_login),
						Toast.LENGTH_SHORT).show();
			break;
		case 5: // start sip client
			this.settings.showDialog(1);
			break;
		default:
			return;
		}
	}

	/**
	 * Saves the new state at once and warns when the option is enabled while not logged in. It
	 * then sends an APPWIDGET_UPDATE broadcast to SwitchWidgetProvider for the ids that
	 * SwitchWidgetProvider returns.
	 */
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		SharedPreferences prefs = context.getSharedPreferences(
				"VoicePlusSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("IsOutgoingCallIntegration", isChecked);
		editor.commit();

		if (isChecked && !prefs.getBoolean("IsAuthenticated", false))
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.enable_warning),
					Toast.LENGTH_LONG).show();

		Intent intent = new Intent(context, SwitchWidgetProvider.class);
		intent
				.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				SwitchWidgetProvider.getWidgetIds());

		settings.sendBroadcast(intent);
	}
}
