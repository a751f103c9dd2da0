/*
 * Robolectric tests of signing in: the password form, the device-account chooser, logout, and
 * Settings.loadCredentials. openAccount taps the Account row of Settings, and start builds
 * whatever activity Settings asked for. relay then hands that screen's result code back to
 * Settings, which is how Settings reacts to each outcome. The tests expect code 5 after a password
 * login, 1 after a device-account login, 2 when the device token fails, 3 for a new account and 4
 * for logout. Login runs in the background, so logIn waits until the form finishes or a toast
 * appears.
 */
package hu.ralviro.voiceplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.PackedStringCodec;
import unnamed.VoiceClient;
import voice.VoiceServiceStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends VoiceTestSupport {

   private final Account device = new Account(EMAIL, "com.google");
   private Settings settings;

   /** Taps the account row of Settings and starts the screen it asks for. */
   private <T extends Activity> T openAccount(Class<T> expected) {
      settings = Robolectric.setupActivity(Settings.class);
      // Row 1 of the Settings list is the account row.
      shadowOf(settings.getListView()).performItemClick(1);
      return start(expected);
   }

   private <T extends Activity> T start(Class<T> expected) {
      // If Settings started nothing for a result, next is null and the next line throws.
      ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
      assertEquals(expected.getName(), next.intent.getComponent().getClassName());
      return Robolectric.buildActivity(expected, next.intent).setup().get();
   }

   /** Hands the finished screen's result back to Settings, as Android does. */
   private void relay(Activity screen, int expectedResult) {
      // The screen must already have called finish with the expected code before Settings sees it.
      assertTrue(screen.isFinishing());
      assertEquals(expectedResult, shadowOf(screen).getResultCode());
      Intent started = screen.getIntent();
      shadowOf(settings).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
   }

   private static String logIn(AccountSettings form, String username, String password) throws Exception {
      ((EditText) form.findViewById(R.id.username)).setText(username);
      ((EditText) form.findViewById(R.id.password)).setText(password);
      int toasts = ShadowToast.shownToastCount();
      form.findViewById(R.id.save).performClick();
      waitFor(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts);
      // Null signals success; otherwise the latest toast is the failure message.
      return form.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
   }

   private void assertLoggedInAndNumbersOpen(boolean deviceAccount) {
      assertTrue(prefs().getBoolean("IsAuthenticated", false));
      // The default is the opposite of the expected value, so the key has to have been written.
      assertEquals(deviceAccount, prefs().getBoolean("IsStoredGoogleAccount", !deviceAccount));
      // PwHash is a packed string whose first part is the account name.
      assertEquals(EMAIL, PackedStringCodec.decodeFirst(prefs().getString("PwHash", ""), ""));
      assertEquals(account.rnrSe, stored("RnrKey"));
      assertEquals(NUMBER, stored("GooglePhoneNumber"));
      // The service's phones are stored with the first visible and the rest hidden, and
      // outgoing-call integration is switched on.
      assertEquals("0Home55501011 1Mobile55501022", numbers());
      assertTrue(prefs().getBoolean("IsOutgoingCallIntegration", false));
      // A successful login leads Settings on to the callback number screen.
      assertEquals(CallbackNumberSettings.class.getName(),
            shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void passwordLoginStoresTheAccountAndOpensCallbackNumbers() throws Exception {
      AccountSettings form = openAccount(AccountSettings.class);
      assertNull(logIn(form, EMAIL, PASSWORD));
      relay(form, 5);
      assertLoggedInAndNumbersOpen(false);
      // For a password login PwHash holds the name and the password.
      assertArrayEquals(new String[] { EMAIL, PASSWORD }, PackedStringCodec.decode(prefs().getString("PwHash", "")));
      // Reopening the form fills the username from what was saved.
      assertEquals(EMAIL, ((EditText) Robolectric.setupActivity(AccountSettings.class).findViewById(R.id.username))
            .getText().toString());
   }

   @Test
   public void failedPasswordLoginsShowTheirToastAndStoreNoLogin() throws Exception {
      AccountSettings form = Robolectric.setupActivity(AccountSettings.class);
      // A wrong and an empty password give the same toast.
      assertEquals("Invalid username or password.", logIn(form, EMAIL, "wrong"));
      assertEquals("Invalid username or password.", logIn(form, EMAIL, ""));
      // The account's two-step flag and a missing rnrSe each produce their own string resource.
      account.twoStep = true;
      assertEquals(form.getString(R.string.login_failed_2step_auth), logIn(form, EMAIL, PASSWORD));
      account.twoStep = false;
      account.rnrSe = null;
      assertEquals(form.getString(R.string.login_failed), logIn(form, EMAIL, PASSWORD));
      service.stop();
      // With the service stopped, the network error string is shown.
      assertEquals(form.getString(R.string.network_connection_error), logIn(form, EMAIL, PASSWORD));
      // The default is true, so this holds only if false was written.
      assertFalse(prefs().getBoolean("IsAuthenticated", true));
   }

   @Test
   public void deviceAccountLoginUsesTheTokenTheDeviceHolds() throws Exception {
      // The device holds a token issued by the test service for the account, under the
      // grandcentral type.
      AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(device, null, null);
      AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(device, "grandcentral", service.issueToken(EMAIL));
      // With a device account present, the account row opens the chooser instead of the form.
      AccountChooser chooser = openAccount(AccountChooser.class);
      ListView list = (ListView) chooser.findViewById(android.R.id.list);
      assertEquals(EMAIL, list.getAdapter().getItem(0));
      shadowOf(list).performItemClick(0);
      waitFor(chooser::isFinishing);
      relay(chooser, 1);
      assertLoggedInAndNumbersOpen(true);
   }

   @Test
   public void deviceAccountWithoutAGoodTokenFallsBackOrWarns() throws Exception {
      AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(device, null, null);
      AccountChooser chooser = openAccount(AccountChooser.class);
      ListView list = (ListView) chooser.findViewById(android.R.id.list);
      shadowOf(list).performItemClick(0);
      // No token at all: a permission toast appears, and the chooser stays open for another try.
      waitFor(() -> ShadowToast.shownToastCount() == 1);
      assertEquals(chooser.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
      assertFalse(chooser.isFinishing());

      // A token the service never issued makes the login fail. The chooser finishes with code 2,
      // and Settings opens the form with the name filled in.
      AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(device, "grandcentral", "refused");
      shadowOf(list).performItemClick(0);
      waitFor(chooser::isFinishing);
      assertEquals(chooser.getString(R.string.clientlogin_problem), ShadowToast.getTextOfLatestToast());
      relay(chooser, 2);
      AccountSettings form = start(AccountSettings.class);
      assertEquals(EMAIL, ((EditText) form.findViewById(R.id.username)).getText().toString());
      assertFalse(prefs().getBoolean("IsAuthenticated", false));
   }

   @Test
   public void logoutClearsTheLoginAndNewAccountOpensTheForm() throws Exception {
      storeLogin("token", "rnr", "");
      // With no device account, the account row opens the form, prefilled from the stored login.
      AccountSettings form = openAccount(AccountSettings.class);
      assertEquals(EMAIL, ((EditText) form.findViewById(R.id.username)).getText().toString());
      form.findViewById(R.id.logout_button).performClick();
      relay(form, 4);
      assertFalse(prefs().getBoolean("IsAuthenticated", true));
      // After logout the account row reads Not configured.
      assertEquals("Account | Not configured",
            LaunchApp.rowText(settings.getListView().getAdapter().getView(1, null, settings.getListView())));

      storeLogin("token", "rnr", "");
      AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(device, null, null);
      AccountChooser chooser = openAccount(AccountChooser.class);
      // New account returns code 3, which sends Settings to the form.
      chooser.findViewById(R.id.new_button).performClick();
      relay(chooser, 3);
      form = start(AccountSettings.class);
      assertEquals(EMAIL, ((EditText) form.findViewById(R.id.username)).getText().toString());
      chooser = Robolectric.setupActivity(AccountChooser.class);
      // The chooser offers logout while a login is stored.
      assertEquals(View.VISIBLE, chooser.findViewById(R.id.logout_button).getVisibility());
      chooser.findViewById(R.id.logout_button).performClick();
      relay(chooser, 4);
      assertFalse(prefs().getBoolean("IsAuthenticated", true));
   }

   /** The device's account authenticator: a token once invalidated, it signs in for a new one. */
   @Implements(AccountManager.class)
   public static class ShadowAuthenticator extends ShadowAccountManager {
      /**
       * Static so the shadow instance can reach it; it must be set before any invalidation.
       */
      static VoiceServiceStub service;

      @Implementation
      @Override
      protected void invalidateAuthToken(String accountType, String authToken) {
         super.invalidateAuthToken(accountType, authToken);
         for (Account a : getAccountsByType(accountType))
            if (peekAuthToken(a, "grandcentral") == null)
               setAuthToken(a, "grandcentral", service.issueToken(a.name));
      }
   }

   @Test
   @Config(shadows = ShadowAuthenticator.class)
   public void loadCredentialsTriesStoredTokensThenLogsInAgainAndStoresTheNewOnes() {
      // Nothing stored gives null instead of a client.
      assertNull(Settings.loadCredentials(RuntimeEnvironment.getApplication(), true));
      storeLogin("stale", "old-rnr", "");
      // True returns the stored tokens as they are, without checking them against the service.
      VoiceClient stored = Settings.loadCredentials(RuntimeEnvironment.getApplication(), true);
      assertEquals("stale", stored.getAuthToken());
      // False logs in again and writes the new token, rnrSe and phone number back to preferences.
      VoiceClient fresh = Settings.loadCredentials(RuntimeEnvironment.getApplication(), false);
      assertEquals(account.rnrSe, fresh.getRnrSeToken());
      assertEquals(fresh.getAuthToken(), stored("AuthToken"));
      assertEquals(account.rnrSe, stored("RnrKey"));
      assertEquals(NUMBER, stored("GooglePhoneNumber"));

      // Must be set before the load below, since the shadow reads it.
      ShadowAuthenticator.service = service;
      AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(device, null, null);
      AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(device, "grandcentral", "old");
      // Marks the login as a device account whose PwHash carries only the name; the device holds
      // the token "old".
      prefs().edit().putBoolean("IsStoredGoogleAccount", true).putString("PwHash", PackedStringCodec.encode(EMAIL, ""))
            .commit();
      // The device's token is "old", so this load succeeding relies on the shadow issuing a new
      // token once "old" is invalidated.
      fresh = Settings.loadCredentials(Robolectric.setupActivity(Settings.class), false);
      assertEquals(fresh.getAuthToken(), stored("AuthToken"));
      assertEquals(account.rnrSe, stored("RnrKey"));
   }
}
