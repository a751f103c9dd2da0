/*
 * Places one callback call on a worker thread, sharing the credentials, session and progress
 * dialog held by the CallTypeSelector through its static accessors. It first tries the stored
 * tokens. If those are missing, or their placeCall throws IOException, it clears the shared slot,
 * loads credentials afresh, calls again and saves the new tokens. Any path that cannot place the
 * call dismisses the dialog and finishes the selector, and every path ends by cancelling a dialog
 * that is still set.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hu.ralviro.voiceplus.CallTypeSelector;
import hu.ralviro.voiceplus.Settings;

import java.io.IOException;

/**
 * Background worker that places a call with saved credentials first and, if that fails, with fresh
 * ones.
 */
public final class CallbackCallThread extends Thread {

	private CallTypeSelector selector;
    private final CallbackEntry callbackEntry;

    public CallbackCallThread(CallTypeSelector selector, CallbackEntry callbackEntry) {
		super();
		this.selector = selector;
        this.callbackEntry = callbackEntry;
	}
	
	/**
	 * Runs off the UI thread, so the network calls do not block the screen.
	 */
	public final void run() {
		
		try {
            SharedPreferences prefs = selector.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);

            // Bit 1 of SipClientFlags asks for the SIP service to be started before the call.
            int sipFlags = prefs.getInt("SipClientFlags", 0);
            if ((sipFlags & 1) != 0)
                selector.startService(new Intent("com.csipsimple.service.SipService").setPackage("com.csipsimple"));

            // Any nonzero flag waits two seconds first. An interrupt only cuts the wait short.
            if(sipFlags != 0){
                try {Thread.sleep(2000);} catch (InterruptedException e) { }
            }
	
			// True loads the stored tokens. An IOException from them falls through to a fresh load
			// below.
			CallTypeSelector.setCredentials(selector, Settings.loadCredentials(selector, true));
	
			// The entry's number is the phone to call back on; its type goes along to placeCall.
			String callbackNumber = callbackEntry.number;
			int phoneType = callbackEntry.type;
	
            try {
                if (CallTypeSelector.getCredentials(selector) != null)
                    CallTypeSelector.getCredentials(selector).placeCall(callbackNumber, CallTypeSelector.getSession(selector).label, phoneType);
            }catch(IOException e){
                //try without stored tokens
                CallTypeSelector.setCredentials(selector, null);
            }
	
			// Null credentials here mean either the stored tokens failed or none could be loaded.
			if( CallTypeSelector.getCredentials(selector) == null ){
				// False skips the stored tokens; a null result means this load failed too and
				// leads to the else branch.
				CallTypeSelector.setCredentials(selector, Settings.loadCredentials(selector, false));
				
				if (CallTypeSelector.getCredentials(selector) != null) {
					// If this call throws IOException the outer catch runs, so the tokens below
					// are saved only after it returns.
					CallTypeSelector.getCredentials(selector).placeCall(callbackNumber, CallTypeSelector.getSession(selector).label, phoneType);

					//probably a successful call, let's store the auth token
	            	SharedPreferences.Editor editor = prefs.edit();
	  				// Saved Base64-encoded so the next call can try the stored tokens first.
	  				editor.putString("AuthToken", Base64.encode(CallTypeSelector.getCredentials(selector).getAuthToken().getBytes(), Base64.DEFAULT));
					editor.putString("RnrKey", Base64.encode(CallTypeSelector.getCredentials(selector).getRnrSeToken().getBytes(), Base64.DEFAULT));
					editor.putString("GooglePhoneNumber", Base64.encode(CallTypeSelector.getCredentials(selector).getFormattedNumber().getBytes(), Base64.DEFAULT));
	  				// commit writes synchronously, which this worker thread can afford.
	  				editor.commit();
				} else {
                    // Without credentials no call can be placed, so the dialog is dropped and the
                    // activity closed.
                    if (CallTypeSelector.getProgressDialog(selector) != null) {
                        try {
                            CallTypeSelector.getProgressDialog(selector).dismiss();
                            // Clearing the slot stops the final block from touching the dialog
                            // again.
                            CallTypeSelector.clearProgressDialog(selector, null);
                        } catch (Exception e) { ; }
                    }
	
	           		selector.finish();
				}
			}
		} catch (IOException e) {
            // Reached when the call with fresh credentials throws; the stored-token attempt has
            // its own catch.
            if (CallTypeSelector.getProgressDialog(selector) != null) {
                try {
                    CallTypeSelector.getProgressDialog(selector).dismiss();
                    CallTypeSelector.clearProgressDialog(selector, null);
                } catch (Exception ee) { ; }
            }
            
            selector.finish();
		}

        // Reached on every path, including after the first call succeeds.
        if (CallTypeSelector.getProgressDialog(selector) != null) {
            try {
                CallTypeSelector.getProgressDialog(selector).cancel();
                CallTypeSelector.clearProgressDialog(selector, null);
            } catch (Exception e) { ; }
        }
	}
}
