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

	private CallTypeSelector authenticator;
    private final CallbackEntry loginInfo;

    public CallbackCallThread(CallTypeSelector _authenticator, CallbackEntry loginInfo) {
		super();
		authenticator = _authenticator;
        this.loginInfo = loginInfo;
	}
	
	/**
	 * Runs off the UI thread, so the network calls do not block the screen.
	 */
	public final void run() {
		
		try {
            SharedPreferences prefs = authenticator.getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);

            // Bit 1 of SipClientFlags asks for the SIP service to be started before the call.
            int sipFlags = prefs.getInt("SipClientFlags", 0);
            if ((sipFlags & 1) != 0)
                authenticator.startService(new Intent("com.csipsimple.service.SipService").setPackage("com.csipsimple"));

            // Any nonzero flag waits two seconds first. An interrupt only cuts the wait short.
            if(sipFlags != 0){
                try {Thread.sleep(2000);} catch (InterruptedException e) { }
            }
	
			// True loads the stored tokens. An IOException from them falls through to a fresh load
			// below.
			CallTypeSelector.setCredentials(authenticator, Settings.loadCredentials(authenticator, true));
	
			String callbackNumber = loginInfo.number;
			int callFrom = loginInfo.type;
	
            try {
                if (CallTypeSelector.getCredentials(authenticator) != null)
                    CallTypeSelector.getCredentials(authenticator).placeCall(callbackNumber, CallTypeSelector.getSession(authenticator).label, callFrom);
            }catch(IOException e){
                //try without stored tokens
                CallTypeSelector.setCredentials(authenticator, null);
            }
	
			// Null credentials here mean either the stored tokens failed or none could be loaded.
			if( CallTypeSelector.getCredentials(authenticator) == null ){
				CallTypeSelector.setCredentials(authenticator, Settings.loadCredentials(authenticator, false));
				
				if (CallTypeSelector.getCredentials(authenticator) != null) {
					CallTypeSelector.getCredentials(authenticator).placeCall(callbackNumber, CallTypeSelector.getSession(authenticator).label, callFrom);

					//probably a successful call, let's store the auth token
	            	SharedPreferences.Editor editor = prefs.edit();
	  				// Saved Base64-encoded so the next call can try the stored tokens first.
	  				editor.putString("AuthToken", Base64.encode(CallTypeSelector.getCredentials(authenticator).getAuthToken().getBytes(), Base64.DEFAULT));
					editor.putString("RnrKey", Base64.encode(CallTypeSelector.getCredentials(authenticator).getRnrSeToken().getBytes(), Base64.DEFAULT));
					editor.putString("GooglePhoneNumber", Base64.encode(CallTypeSelector.getCredentials(authenticator).getFormattedNumber().getBytes(), Base64.DEFAULT));
	  				editor.commit();
				} else {
                    // Without credentials no call can be placed, so the dialog is dropped and the
                    // activity closed.
                    if (CallTypeSelector.getProgressDialog(authenticator) != null) {
                        try {
                            CallTypeSelector.getProgressDialog(authenticator).dismiss();
                            CallTypeSelector.clearProgressDialog(authenticator, null);
                        } catch (Exception e) { ; }
                    }
	
	           		authenticator.finish();
				}
			}
		} catch (IOException e) {
            if (CallTypeSelector.getProgressDialog(authenticator) != null) {
                try {
                    CallTypeSelector.getProgressDialog(authenticator).dismiss();
                    CallTypeSelector.clearProgressDialog(authenticator, null);
                } catch (Exception ee) { ; }
            }
            
            authenticator.finish();
		}

        // Reached on every path, including after the first call succeeds.
        if (CallTypeSelector.getProgressDialog(authenticator) != null) {
            try {
                CallTypeSelector.getProgressDialog(authenticator).cancel();
                CallTypeSelector.clearProgressDialog(authenticator, null);
            } catch (Exception e) { ; }
        }
	}
}
