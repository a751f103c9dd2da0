/*
 * Checks a device account on a background thread. It asks AccountManager for a "grandcentral"
 * token, builds a VoiceClient from it, stores the resulting values in the VoicePlusSettings
 * preferences and posts a result code to the handler. The codes are 0 on success, 1 when no token
 * was obtained, 2 with the account name on IllegalAccessException and 3 on any other exception.
 * AccountCheckHandler turns these codes into UI actions.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import hu.ralviro.voiceplus.CallbackNumberSettings;

import java.io.IOException;

final class AuthTokenThread extends Thread {
	private final AccountManager accountManager;
	private final Account account;
	private final Handler handler;
	private AccountItemClickListener chooser;

	AuthTokenThread(AccountItemClickListener chooser,
			final AccountManager accountManager, final Account account,
			final Handler handler) {
		super();
		this.chooser = chooser;
		this.accountManager = accountManager;
		this.account = account;
		this.handler = handler;
	}

	public final void run() {
		String authToken = null;

		SharedPreferences prefs = chooser.chooser.getSharedPreferences(
				"VoicePlusSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// The activity is passed so the account manager can start any prompt it needs from it.
		// getResult below blocks, which is why this runs on its own thread.
		AccountManagerFuture<Bundle> accountManagerFuture = accountManager
				.getAuthToken(account, "grandcentral", null, chooser.chooser,
						null, null);
		// Cancel, authenticator and I/O failures leave authToken null, and that falls through to
		// code 1.
		try {
			authToken = accountManagerFuture.getResult().getString(
					AccountManager.KEY_AUTHTOKEN);
		} catch (OperationCanceledException e1) {
			// authToken should be null
		} catch (AuthenticatorException e1) {
			// authToken should be null
		} catch (IOException e1) {
			// authToken should be null
		}
		if (authToken != null) {
			try {
				VoiceClient vc = new VoiceClient(authToken);
				PhoneNumber[] fwph = vc.getForwardingPhones();

				// A null or empty list leads to one retry: the token is invalidated so the next
				// request returns a new one, and a second VoiceClient is built from it. Any
				// exception in this retry ends in the generic catch and gives code 3.
				if (fwph == null || fwph.length == 0) {
					accountManager.invalidateAuthToken(account.type, authToken);

					// requery the callback number list
					accountManagerFuture = accountManager.getAuthToken(account,
							"grandcentral", null, chooser.chooser, null, null);
					authToken = accountManagerFuture.getResult().getString(
							AccountManager.KEY_AUTHTOKEN);

					vc = new VoiceClient(authToken);
					fwph = vc.getForwardingPhones();
				}

				// The account name is packed with an empty password, in line with
				// IsStoredGoogleAccount being set to true below; SettingsAdapter reads it back
				// through PackedStringCodec.decodeFirst.
				String pwhash = PackedStringCodec.encode(account.name, "");

				editor.putBoolean("IsAuthenticated", true);
				editor.putBoolean("IsStoredGoogleAccount", true);
				editor.putString("PwHash", pwhash);
				editor.putString(
						"AuthToken",
						Base64.encode(vc.getAuthToken().getBytes(),
								Base64.DEFAULT));
				editor.putString("RnrKey",
						Base64.encode(vc.getRnrSeToken().getBytes(),
								Base64.DEFAULT));
				editor.putString(
						"GooglePhoneNumber",
						Base64.encode(vc.getFormattedNumber().getBytes(),
								Base64.DEFAULT));
				// Committed before updateNumbers gets the same prefs and before code 0 tells the
				// UI to finish.
				editor.commit();

				CallbackNumberSettings.updateNumbers(prefs, fwph);
				handler.sendEmptyMessage(0);
			} catch (IllegalAccessException e) {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = account.name;

				handler.sendMessage(msg);
			} catch (Exception e) {
				handler
						.sendEmptyMessage(3);
			}
		} else
			handler.sendEmptyMessage(1);
	}
}
