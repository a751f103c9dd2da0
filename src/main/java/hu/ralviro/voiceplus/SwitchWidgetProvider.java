/*
 * A home-screen widget that toggles the IsOutgoingCallIntegration preference. onUpdate gives each
 * widget a click broadcast with a custom action aimed back at this provider, and draws the on or
 * off image from the stored value. onReceive handles that action: it flips the value, warns when
 * the value turns on while IsAuthenticated is false, then runs onUpdate for every placed widget.
 */
package hu.ralviro.voiceplus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

public class SwitchWidgetProvider extends AppWidgetProvider {

	/**
	 * Ids passed to the latest onUpdate, kept in process memory only; null until the first update.
	 */
	private static int[] widgetIds = null;
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This action string matches the one onUpdate puts into each click intent.
		if (action.equals("hu.ralviro.voiceplus.WIDGET_SWITCH_ACTION")) { // handle the click on our view
			SharedPreferences settings = context.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
			boolean oldSettingValue = settings.getBoolean("IsOutgoingCallIntegration", false);
			boolean newSettingValue = !oldSettingValue;

	        SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("IsOutgoingCallIntegration", newSettingValue);
			// commit writes synchronously, so the onUpdate call below already reads the new value.
			editor.commit();

			boolean isAuthenticated = settings.getBoolean("IsAuthenticated", false);
			if (newSettingValue && !isAuthenticated)
				Toast.makeText(context, 
					context.getResources().getString(R.string.enable_warning), Toast.LENGTH_LONG).show();

			// Every placed widget is redrawn with the new state, not only those of the update that
			// built this click intent.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SwitchWidgetProvider.class));

			onUpdate(context, appWidgetManager, appWidgetIds);
		}
		
		// Passes on the intent so standard widget actions still reach their callbacks.
		super.onReceive(context, intent);
	}
	
	public static int[] getWidgetIds() {
		return widgetIds;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						int[] appWidgetIds) {

		SwitchWidgetProvider.widgetIds = appWidgetIds;

	    for (int i = 0; i < appWidgetIds.length; ++i) {

				Intent intent = new Intent(context, SwitchWidgetProvider.class);
				intent.setAction("hu.ralviro.voiceplus.WIDGET_SWITCH_ACTION");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
				// Setting the intent's own URI as its data makes each widget's intent distinct
				// under Intent.filterEquals, which ignores extras. Without it, request code 0 with
				// FLAG_UPDATE_CURRENT would give every widget one shared PendingIntent.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 
						0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				SharedPreferences settings = context.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
				boolean value = settings.getBoolean("IsOutgoingCallIntegration", false);

				RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.switch_widget_layout);

				// Image reflects the stored preference: switch_widget_on when true,
				// switch_widget_off when false or unset.
				updateViews.setImageViewResource(R.id.switch_widget_img, 
					value ? R.drawable.switch_widget_on : R.drawable.switch_widget_off);

				updateViews.setOnClickPendingIntent(R.id.switch_widget_view, pendingIntent);

				appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
	    }
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
