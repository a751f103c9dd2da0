/*
 * Robolectric tests of the callback number screen, of the code that merges the service's phones
 * into the stored list, and of the call log screen. Each test seeds preferences through storeLogin
 * or prefs(). Where the network matters, a test talks to the test service and account from
 * VoiceTestSupport, and stopping that service forces the failure toasts. Lists are compared as row
 * texts from LaunchApp.rowText. Stored lists are read through numbers(), whose entries the asserts
 * show as visibility, name, number and type run together.
 */
package hu.ralviro.voiceplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PhoneNumber;
import unnamed.VoiceClient;

@RunWith(RobolectricTestRunner.class)
public class CallbackNumbersTest extends VoiceTestSupport {

   /**
    * Renders every adapter row, headers included, to its text.
    */
   private static List<String> rows(ListView list) {
      List<String> rows = new ArrayList<String>();
      for (int i = 0; i < list.getAdapter().getCount(); i++)
         rows.add(LaunchApp.rowText(list.getAdapter().getView(i, null, list)));
      return rows;
   }

   /**
    * Waits for a new toast, so the worker started by the click has finished before the caller
    * reads the latest toast.
    */
   private static int toastAfter(View button) throws Exception {
      int toasts = ShadowToast.shownToastCount();
      button.performClick();
      waitFor(() -> ShadowToast.shownToastCount() > toasts);
      return toasts;
   }

   @Test
   public void refreshMergesTheServicesPhonesIntoTheGroups() throws Exception {
      // Seeds a stored list with Work and Mobile visible and Home hidden, and gives the service an
      // extra Office phone.
      account.addPhone("5550104", 3, "Office");
      storeLogin(service.issueToken(EMAIL), account.rnrSe,
            "0,\"Work\",\"5550103\",\"3\";0,\"Mobile\",\"5550102\",\"2\";1,\"Home\",\"5550101\",\"1\";");
      CallbackNumberSettings screen = Robolectric.setupActivity(CallbackNumberSettings.class);
      ListView list = (ListView) screen.findViewById(android.R.id.list);
      assertEquals("[Visible numbers, 5550103 | Work, 5550102 | Mobile, Hidden numbers, 5550101 | Home]",
            rows(list).toString());

      toastAfter(screen.findViewById(R.id.refresh));
      assertEquals("Callback numbers refreshed.", ShadowToast.getTextOfLatestToast());
      // After the merge Work is gone, Mobile and Home keep their visibility and relative order,
      // and Office is appended as hidden.
      assertEquals("[Visible numbers, 5550102 | Mobile, Hidden numbers, 5550101 | Home, 5550104 | Office]",
            rows((ListView) screen.findViewById(android.R.id.list)).toString());
      assertEquals("0Mobile55501022 1Home55501011 1Office55501043", numbers());

      service.stop();
      toastAfter(screen.findViewById(R.id.refresh));
      assertEquals("Could not refresh the callback numbers.", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void draggingARowByItsIconMovesItAndBackSavesTheOrder() {
      storeLogin("token", "rnr",
            "0,\"Home\",\"5550101\",\"1\";0,\"Mobile\",\"5550102\",\"2\";1,\"Work\",\"5550103\",\"3\";");
      CallbackNumberSettings screen = Robolectric.setupActivity(CallbackNumberSettings.class);
      ListView list = (ListView) screen.findViewById(android.R.id.list);
      // Child 0 is the Visible numbers header, so child 1 is Home and child 4 is Work.
      View home = list.getChildAt(1);
      View icon = home.findViewById(R.id.icon);
      float x = icon.getLeft() + icon.getWidth() / 2f;
      float y = home.getTop() + home.getHeight() / 2f;
      // Moving by this distance drops Home where Work's row starts, after Work in the hidden
      // group.
      float distance = list.getChildAt(4).getTop() - home.getTop();
      touch(list, MotionEvent.ACTION_DOWN, x, y);
      touch(list, MotionEvent.ACTION_MOVE, x, y + distance / 2);
      touch(list, MotionEvent.ACTION_MOVE, x, y + distance);
      touch(list, MotionEvent.ACTION_UP, x, y + distance);
      assertEquals("[Visible numbers, 5550102 | Mobile, Hidden numbers, 5550103 | Work, 5550101 | Home]",
            rows(list).toString());

      // Back writes the new order to preferences, which numbers() then reads.
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      assertEquals("0Mobile55501022 1Work55501033 1Home55501011", numbers());
      // A fresh selector lists only the visible Mobile entry as a callback choice.
      Robolectric.buildActivity(CallTypeSelector.class,
            new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234")).setup();
      assertArrayEquals(new CharSequence[] { "Mobile callback: 5550102", "Phone", "Phone & disable Voice+" },
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
   }

   private static void touch(ListView list, int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
   }

   @Test
   public void updateNumbersKeepsOrderAndVisibilityDropsGoneOnesAndAppendsNewOnes() {
      // Stored: A visible, B hidden, C visible; the service returns C, D and A.
      prefs().edit().putString("ForwardingNumbers", "0,\"A\",\"1\",\"1\";1,\"B\",\"2\",\"2\";0,\"C\",\"3\",\"3\";").commit();
      CallbackNumberSettings.updateNumbers(prefs(),
            new PhoneNumber[] { phone("C", "3", 7), phone("D", "4", 4), phone("A", "1", 1) });
      // Matching goes by number. A and C keep their stored order and visibility, and C keeps type
      // 3 over the service's 7. B is dropped, and the new D is appended hidden.
      assertEquals("0A11 0C33 1D44", numbers());

      CallbackNumberSettings.updateNumbers(prefs(), new PhoneNumber[] { phone("A2", "1", 1) });
      assertEquals("0A211", numbers());
      CallbackNumberSettings.updateNumbers(prefs(), new PhoneNumber[0]);
      assertEquals("", numbers());
      // With nothing stored, the first new phone is made visible and the next hidden.
      CallbackNumberSettings.updateNumbers(prefs(), new PhoneNumber[] { phone("X", "8", 1), phone("Y", "9", 2) });
      assertEquals("0X81 1Y92", numbers());
      // Null input stores an empty string rather than removing the key.
      CallbackNumberSettings.updateNumbers(prefs(), null);
      assertEquals("", prefs().getString("ForwardingNumbers", null));
   }

   private static PhoneNumber phone(String name, String number, int type) {
      return new PhoneNumber(null, type, name, number);
   }

   @Test
   public void callLogShowsThePlacedCallsAndRefreshes() throws Exception {
      storeLogin(service.issueToken(EMAIL), account.rnrSe, "");
      VoiceClient client = Settings.loadCredentials(Robolectric.setupActivity(Settings.class), true);
      // The first argument is the callback number and the second the number called, as the log
      // rows show.
      client.placeCall("5550101", "5551234", 1);
      client.cancelCall();
      client.placeCall("5550102", "5556789", 2);

      CallLog log = Robolectric.setupActivity(CallLog.class);
      ListView list = (ListView) log.findViewById(android.R.id.list);
      waitFor(() -> list.getAdapter().getCount() == 2);
      // Newest first; the cancelled call reads Cancelled, and each row shows the type passed to
      // placeCall as a name.
      assertEquals("[5556789 (Mobile) | 0 minutes ago, Called back on 5550102 $0.00, "
            + "5551234 (Home) | 0 minutes ago, Cancelled $0.00]", rows(list).toString());

      // A third call made after loading appears once Refresh is pressed.
      client.placeCall("5550101", "5550000", 1);
      toastAfter(log.findViewById(R.id.refresh));
      assertEquals("Call log refreshed.", ShadowToast.getTextOfLatestToast());
      assertEquals(3, list.getAdapter().getCount());

      service.stop();
      toastAfter(log.findViewById(R.id.refresh));
      assertEquals("Could not load the call log.", ShadowToast.getTextOfLatestToast());
   }
}
