/*
 * Drives the Settings activity under Robolectric and checks its six list rows, the preferences
 * each row click writes, and the home-screen switch widgets that mirror the call-integration
 * setting. Each test seeds the shared preferences through the VoiceTestSupport helpers, starts the
 * activity, then reads rows with row() and clicks with click(). click() idles the main looper, so
 * toasts, dialogs and widget updates have run before the asserts. No voice server runs here,
 * because the class only imports the support class's static helpers and does not extend it.
 */
package hu.ralviro.voiceplus;

import static hu.ralviro.voiceplus.LaunchApp.rowText;
import static hu.ralviro.voiceplus.VoiceTestSupport.EMAIL;
import static hu.ralviro.voiceplus.VoiceTestSupport.prefs;
import static hu.ralviro.voiceplus.VoiceTestSupport.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.PackedStringCodec;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

   private Settings settings;

   /**
    * Asks the adapter for a fresh row view, with no view to recycle, and flattens it with rowText.
    * The expected strings below show fields joined by " | " and an unticked box as "[ ]".
    */
   private String row(int position) {
      ListView list = settings.getListView();
      return rowText(list.getAdapter().getView(position, null, list));
   }

   /**
    * Without idling the main looper, the work the click posts (dialogs, toasts, widget refreshes)
    * would still be queued when the test asserts.
    */
   private void click(int position) {
      shadowOf(settings.getListView()).performItemClick(position);
      shadowOf(android.os.Looper.getMainLooper()).idle();
   }

   /**
    * Shadow of the app's widget manager, used to create widgets and to read back the views they
    * render.
    */
   private final ShadowAppWidgetManager widgets =
         shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

   /** The widget ids live as long as the process: each test is a new one. */
   @After
   public void forgetWidgets() throws Exception {
      // The field is static, so it is set with a null receiver. If it is renamed, getDeclaredField
      // throws NoSuchFieldException and every test fails in teardown.
      Field ids = SwitchWidgetProvider.class.getDeclaredField("widgetIds");
      ids.setAccessible(true);
      ids.set(null, null);
   }

   @Test
   public void launchShowsStoredSettingsAndMigratesOldCredentials() {
      // Seeds the old layout: plain Username and Password keys, and an unencoded token, key and
      // number. ForwardingNumbers holds ';'-ended entries made of a leading flag, a quoted name, a
      // quoted number and a quoted type.
      prefs().edit().putString("Username", EMAIL).putString("Password", "secret")
            .putBoolean("IsAuthenticated", true).putString("AuthToken", "tok").putString("RnrKey", "rnr")
            .putString("GooglePhoneNumber", "(555) 010-0000")
            .putString("ForwardingNumbers", "0,\"Home\",\"5550101\",\"1\";1,\"Work\",\"5550103\",\"3\";")
            .putInt("DefaultCallType", 1).putInt("SipClientFlags", 1).commit();
      settings = Robolectric.setupActivity(Settings.class);

      // Migration removes Username and packs the email and password together into PwHash.
      assertFalse(prefs().contains("Username"));
      assertArrayEquals(new String[] { EMAIL, "secret" }, PackedStringCodec.decode(prefs().getString("PwHash", "")));
      // stored() Base64-decodes the value, so getting "tok" back shows that the plain token was
      // rewritten in Base64 at launch.
      assertEquals("tok", stored("AuthToken"));
      assertEquals(6, settings.getListView().getAdapter().getCount());
      assertEquals("Call integration | [ ]", row(0));
      assertEquals("Account | ann@example.com - (555) 010-0000", row(1));
      // Only Home, whose leading flag is 0, is listed; Work, flagged 1, is left out.
      assertEquals("Callback numbers | Visible numbers: | Home: | 5550101", row(2));
      // DefaultCallType 1 and SipClientFlags bit 1 map to these two labels; the dialog tests below
      // reach the same values by clicking.
      assertEquals("Default call type | Call through the first callback number", row(3));
      assertEquals("Call log", row(4));
      assertEquals("SIP clients | CSipSimple", row(5));
   }

   @Test
   public void withNothingStoredRowsAreNotConfiguredAndListsNeedALogin() {
      settings = Robolectric.setupActivity(Settings.class);
      assertEquals("Account | Not configured", row(1));
      assertEquals("Callback numbers | Not configured", row(2));
      assertEquals("SIP clients | None", row(5));
      // Row 2 needs a login and answers with a toast. Row 4, the call log, starts no activity, so
      // the next started activity is null.
      click(2);
      assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
      click(4);
      assertEquals(null, shadowOf(settings).getNextStartedActivity());
   }

   @Test
   public void integrationRowSavesTheSettingWarnsAndTellsWidgets() {
      // The widget exists before the activity starts, so the row click has a live widget to
      // redraw.
      int widget = widgets.createWidget(SwitchWidgetProvider.class, R.layout.switch_widget_layout);
      settings = Robolectric.setupActivity(Settings.class);
      // Row 0 turns the setting from its default false to true, shows the warning string and
      // redraws the widget with the on image.
      click(0);
      assertTrue(prefs().getBoolean("IsOutgoingCallIntegration", false));
      assertEquals(settings.getString(R.string.enable_warning), ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.switch_widget_on, image(widgets.getViewFor(widget)));
      // Clicking the checkbox inside the row turns the setting back off, so the row and its
      // checkbox both switch the same preference.
      settings.getListView().getChildAt(0).findViewById(R.id.cb_is_out_call).performClick();
      assertFalse(prefs().getBoolean("IsOutgoingCallIntegration", true));
   }

   @Test
   public void defaultCallTypeDialogSavesTheChoice() {
      settings = Robolectric.setupActivity(Settings.class);
      click(3);
      // Item 1 is stored as DefaultCallType 1. After the dialog is reopened, item 0 stores 0,
      // which the row shows as Ask each time.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
      assertEquals(1, prefs().getInt("DefaultCallType", 0));
      assertEquals("Default call type | Call through the first callback number", row(3));
      click(3);
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      assertEquals("Default call type | Ask each time", row(3));
   }

   @Test
   public void sipClientDialogSetsAndClearsTheFlagBit() {
      // The flags are bits. Starting from 4, item 0 adds bit 1, giving 5, and the row lists
      // CSipSimple and Fring. Clicking item 0 again on the same open dialog clears bit 1 and
      // leaves 4.
      prefs().edit().putInt("SipClientFlags", 4).commit();
      settings = Robolectric.setupActivity(Settings.class);
      click(5);
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      assertEquals(5, prefs().getInt("SipClientFlags", 0));
      assertEquals("SIP clients | CSipSimple, Fring", row(5));
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      assertEquals(4, prefs().getInt("SipClientFlags", 0));
   }

   @Test
   public void widgetShowsTheSettingAndATapTogglesIt() {
      // Two widgets of the same provider; tapping one must redraw both.
      int[] ids = widgets.createWidgets(SwitchWidgetProvider.class, R.layout.switch_widget_layout, 2);
      View view = widgets.getViewFor(ids[1]);
      assertEquals(R.drawable.switch_widget_off, image(view));

      // Idling runs whatever the tap queued on the main looper before the preference and toast are
      // checked.
      view.findViewById(R.id.switch_widget_view).performClick();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      assertTrue(prefs().getBoolean("IsOutgoingCallIntegration", false));
      assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enable_warning),
            ShadowToast.getTextOfLatestToast());
      // Both ids show the on image, though only the second widget was tapped.
      assertEquals(R.drawable.switch_widget_on, image(widgets.getViewFor(ids[0])));
      assertEquals(R.drawable.switch_widget_on, image(widgets.getViewFor(ids[1])));
   }

   /**
    * Compares resource ids rather than bitmaps: the shadow records which drawable resource the
    * image was created from. The cast fails if switch_widget_img is not an ImageView.
    */
   private static int image(View widget) {
      return shadowOf(((ImageView) widget.findViewById(R.id.switch_widget_img)).getDrawable()).getCreatedFromResId();
   }
}
