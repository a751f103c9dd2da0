/*
 * Robolectric tests of what happens to a dialled call and of the CallTypeSelector screen it leads
 * to. dial plays the phone's ordered NEW_OUTGOING_CALL broadcast. A null result means the app took
 * the call over; the number itself means the call goes on untouched. The selector's dialog lists
 * callback numbers first, then the two Phone entries, and choose clicks one by index. Callback
 * calls run on worker threads against the test account, so the tests wait on its calls list.
 */
package hu.ralviro.voiceplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.PackedStringCodec;
import voice.VoiceServiceStub;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends VoiceTestSupport {

   /**
    * Home and Mobile visible, Work hidden, so the callback choices are Home then Mobile.
    */
   static final String VISIBLE = "0,\"Home\",\"5550101\",\"1\";0,\"Mobile\",\"5550102\",\"2\";1,\"Work\",\"5550103\",\"3\";";

   /** Sends NEW_OUTGOING_CALL as the phone does; returns the number the call goes on with, or null. */
   private static String dial(String number) {
      // A one-slot array, since the anonymous receiver can only write to an effectively final
      // variable.
      String[] result = new String[1];
      RuntimeEnvironment.getApplication().sendOrderedBroadcast(
            new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
            new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                  // As the ordered broadcast's final receiver it runs after the app's receiver, so
                  // it sees the resulting data.
                  result[0] = getResultData();
               }
            }, null, Activity.RESULT_OK, number, null);
      // Delivery is queued on the main looper; idling runs every receiver before the result is
      // read.
      shadowOf(Looper.getMainLooper()).idle();
      return result[0];
   }

   private static Intent nextActivity() {
      return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
   }

   private static CallTypeSelector selector(Intent intent) {
      return Robolectric.buildActivity(CallTypeSelector.class, intent).setup().get();
   }

   private static CharSequence[] choices() {
      return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
   }

   private static void choose(int item) {
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void waitForCalls(int count) throws Exception {
      waitFor(() -> account.calls.size() == count);
   }

   @Test
   public void dialledCallIsCancelledAndTheSelectorOpensAfterOldCredentialsAreMigrated() {
      // Old-style keys with a plain Password are stored, to be converted on the next dial.
      prefs().edit().putString("Username", EMAIL).putString("Password", PASSWORD).putBoolean("IsAuthenticated", true)
            .putString("AuthToken", "token").putString("RnrKey", "rnr").putString("GooglePhoneNumber", NUMBER)
            .putBoolean("IsOutgoingCallIntegration", true).putString("ForwardingNumbers", VISIBLE).commit();
      assertNull(dial("5551000"));
      // The dial removes Password and packs name and password into PwHash, keeping the tokens.
      assertFalse(prefs().contains("Password"));
      assertEquals("token", stored("AuthToken"));
      assertArrayEquals(new String[] { EMAIL, PASSWORD }, PackedStringCodec.decode(prefs().getString("PwHash", "")));
      Intent started = nextActivity();
      assertEquals(CallTypeSelector.class.getName(), started.getComponent().getClassName());
      assertEquals("5551000", started.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
   }

   @Test
   public void callsTheAppMustNotTouchGoOn() {
      // With no login, a number goes through unchanged.
      assertEquals("5551001", dial("5551001"));
      storeLogin("token", "rnr", "1,\"Work\",\"5550103\",\"3\";");
      // With only hidden numbers stored, the call goes on.
      assertEquals("5551001", dial("5551001"));
      storeLogin("token", "rnr", VISIBLE);
      // Codes starting with * or # are passed through.
      assertEquals("*#06#", dial("*#06#"));
      assertEquals("#31#5551001", dial("#31#5551001"));
      prefs().edit().putBoolean("IsOutgoingCallIntegration", false).commit();
      assertEquals("5551001", dial("5551001"));
      // None of these dials started the selector.
      assertNull(nextActivity());
   }

   @Test
   public void phoneDialsDirectlyOnceAndARepeatWithinThreeSecondsIsDropped() {
      storeLogin("token", "rnr", VISIBLE);
      assertNull(dial("5551002"));
      CallTypeSelector selector = selector(nextActivity());
      // Index 2 is Phone, which starts a direct call to the number.
      choose(2);
      Intent call = nextActivity();
      assertEquals(Intent.ACTION_CALL, call.getAction());
      assertEquals(Uri.parse("tel:5551002"), call.getData());
      // The app's own call passes the receiver once.
      assertEquals("5551002", dial("5551002"));
      // A repeat inside the window is swallowed without opening the selector.
      assertNull(dial("5551002"));
      assertNull(nextActivity());
      // Four seconds later the window has passed and the number is intercepted again.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
      assertNull(dial("5551002"));
      assertEquals(CallTypeSelector.class.getName(), nextActivity().getComponent().getClassName());
      assertTrue(prefs().getBoolean("IsOutgoingCallIntegration", false));
      selector.finish();
   }

   @Test
   public void phoneAndDisableTurnsIntegrationOffAndTellsWidgets() {
      storeLogin("token", "rnr", VISIBLE);
      selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551003"));
      // Index 3 turns integration off, broadcasts a widget update first, then calls directly.
      choose(3);
      assertFalse(prefs().getBoolean("IsOutgoingCallIntegration", true));
      assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
      assertEquals(Uri.parse("tel:5551003"), nextActivity().getData());
   }

   @Test
   public void aNumberPlacesTheCallbackCallAndTheWaitingScreenCancelsIt() throws Exception {
      storeLogin(service.issueToken(EMAIL), account.rnrSe, VISIBLE);
      CallTypeSelector selector = selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551004"));
      // Callback entries use the stored names in stored order; hidden Work is absent.
      assertArrayEquals(new CharSequence[] { "Home callback: 5550101", "Mobile callback: 5550102", "Phone",
            "Phone & disable Voice+" }, choices());
      // Index 1 is Mobile, so the account records a call to 5551004 with 5550102 as callback.
      choose(1);
      waitForCalls(1);
      View waiting = selector.findViewById(R.id.mainLayout);
      // The waiting layout becomes visible once the call is under way.
      waitFor(() -> waiting.getVisibility() == View.VISIBLE);
      VoiceServiceStub.Call call = account.calls.get(0);
      assertEquals("5551004", call.dialled);
      assertEquals("5550102", call.callback.number);

      // The cancel button cancels the call at the service and finishes the selector.
      selector.findViewById(R.id.cancelCall).performClick();
      waitFor(() -> call.cancelled);
      assertTrue(selector.isFinishing());
   }

   @Test
   public void storedTokensTheServiceRefusesAreReplacedByAFreshLogin() throws Exception {
      // Stale tokens fail at the service, so the thread logs in afresh, calls and saves new
      // tokens.
      storeLogin("stale", "old", VISIBLE);
      selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551005"));
      choose(0);
      waitForCalls(1);
      assertEquals("5550101", account.calls.get(0).callback.number);
      // The save comes after the call, so it is waited for separately.
      waitFor(() -> !stored("AuthToken").equals("stale"));
      assertEquals(account.rnrSe, stored("RnrKey"));

      // With the service down both attempts fail and the selector finishes.
      service.stop();
      CallTypeSelector selector = selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551005"));
      choose(0);
      waitFor(selector::isFinishing);

      // no stored tokens and a login that fails: the selector still closes
      prefs().edit().remove("AuthToken").commit();
      selector = selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551005"));
      choose(0);
      waitFor(selector::isFinishing);
   }

   @Test
   public void defaultCallTypeOneCallsThroughTheFirstNumberAndStartsTheSipClientFirst() throws Exception {
      storeLogin(service.issueToken(EMAIL), account.rnrSe, VISIBLE);
      // DefaultCallType 1 skips the chooser and calls back on the first visible number;
      // SipClientFlags 1 starts the SIP service first.
      prefs().edit().putInt("DefaultCallType", 1).putInt("SipClientFlags", 1).commit();
      selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551006"));
      waitForCalls(1);
      Intent sip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      assertEquals("com.csipsimple.service.SipService", sip.getAction());
      assertEquals("5550101", account.calls.get(0).callback.number);

      // with no visible number the chooser opens instead
      storeLogin("token", "rnr", "1,\"Work\",\"5550103\",\"3\";");
      selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551006"));
      // Only the two Phone entries remain.
      assertArrayEquals(new CharSequence[] { "Phone", "Phone & disable Voice+" }, choices());
   }

   @Test
   public void cancellingTheChooserClosesTheSelector() {
      storeLogin("token", "rnr", VISIBLE);
      CallTypeSelector selector = selector(new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551007"));
      ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).cancel();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(selector.isFinishing());
   }

   @Test
   public void messageEntryCallsTheOtherPartyFromTheDataWithoutPhoneEntries() throws Exception {
      storeLogin(service.issueToken(EMAIL), account.rnrSe, VISIBLE);
      // A message intent: the address inside the angle brackets, percent-decoded, is the number to
      // call.
      selector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:Ann <ann%40example.com>")));
      // Message entries offer callback numbers only, without the Phone choices.
      assertArrayEquals(new CharSequence[] { "Home callback: 5550101", "Mobile callback: 5550102" }, choices());
      choose(0);
      waitForCalls(1);
      assertEquals("ann@example.com", account.calls.get(0).dialled);

      // For smsto, the whole URI string is what gets dialled.
      selector(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:5551008")));
      choose(1);
      waitForCalls(2);
      assertEquals("smsto:5551008", account.calls.get(1).dialled);
      // Index 1 this time, so the second call uses the other callback number.
      assertNotEquals(account.calls.get(0).callback, account.calls.get(1).callback);
   }
}
