/*
 * Handles a tap in the call-type dialog. Indices below the session's item count pick a listed
 * number and start a call from it. Any higher index places a direct call, and the index exactly
 * one past the list first turns off outgoing-call integration in saved settings and broadcasts a
 * widget update.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import hu.ralviro.voiceplus.CallTypeSelector;
import hu.ralviro.voiceplus.SwitchWidgetProvider;

public final class DialogItemClickListener implements DialogInterface.OnClickListener {

	private CallTypeSelector selector;
	
	public DialogItemClickListener(CallTypeSelector selector) {
		this.selector = selector;
	}
	
	public final void onClick(DialogInterface dialog, int choice) {
		// List items take indices 0 to size-1. With 3 items, choices 0–2 start a call, 4 switches
		// modes first, and 3 or any other higher value only places the direct call.
		if(choice < CallTypeSelector.getSession(selector).items.size()){
			//the user has chosen from number list
			try {
				// Dismiss failures are ignored so the call still starts.
				dialog.dismiss();
			} catch(Exception e) {
			}
			
			CallTypeSelector.startCallFrom(selector, choice);
		} else {
			if(choice - CallTypeSelector.getSession(selector).items.size() == 1){
				//start direct widget mode 
				SharedPreferences prefs = selector.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("IsOutgoingCallIntegration", false);
				// commit writes synchronously, so the flag is stored before the broadcast below is
				// sent.
				editor.commit();

				//and update existing direct call widgets
				Intent myIntent = new Intent(selector, SwitchWidgetProvider.class);
				myIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// Sends the ids reported by SwitchWidgetProvider so the update names those
				// widgets.
				myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, SwitchWidgetProvider.getWidgetIds());
				selector.sendBroadcast(myIntent);
			}
			
			try {
				dialog.cancel();
			} catch(Exception e) {
			}
			
			CallTypeSelector.placeDirectCall(selector);
		}
	}
}
