/*
 * Gives each test a fresh server on a free loopback port and stops it afterwards, so no account,
 * token or call carries from one test to the next. The static helpers work only on the
 * VoicePlusSettings preferences and need no server, so SettingsTest imports them without extending
 * this class.
 */
package hu.ralviro.voiceplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import unnamed.Base64;
import unnamed.CallbackEntry;
import unnamed.PackedStringCodec;
import voice.VoiceServiceStub;

/**
 * Starts the voice service stand-in for each test, points VoiceClient at it and holds one account
 * with two forwarding phones.
 */
public abstract class VoiceTestSupport {
   static final String EMAIL = "ann@example.com";
   static final String PASSWORD = "secret";
   static final String NUMBER = "(555) 010-0000";

   protected VoiceServiceStub service;
   protected VoiceServiceStub.Account account;

   @Before
   public void startService() throws Exception {
      service = new VoiceServiceStub();
      // The port differs for each test, so the property is rewritten every time, before the app
      // reads it.
      System.setProperty("voiceplus.server", service.base());
      // The phones keep this order: Home with kind 1, then Mobile with kind 2. The server's
      // sendcall matches a phone on both number and kind.
      account = service.addAccount(EMAIL, PASSWORD, NUMBER).addPhone("5550101", 1, "Home")
            .addPhone("5550102", 2, "Mobile");
   }

   @After
   public void stopService() {
      service.stop();
   }

   static SharedPreferences prefs() {
      return RuntimeEnvironment.getApplication().getSharedPreferences("VoicePlusSettings", Context.MODE_PRIVATE);
   }

   /** Stores a login as the login screen leaves it, with the given tokens and numbers. */
   static void storeLogin(String token, String rnrSe, String forwardingNumbers) {
      // The token, the rnr key and the phone number go in as Base64 with flags 0, the form
      // stored() reads back. ForwardingNumbers goes in unchanged, and integration is switched on.
      prefs().edit().putBoolean("IsAuthenticated", true).putBoolean("IsOutgoingCallIntegration", true)
            .putString("PwHash", PackedStringCodec.encode(EMAIL, PASSWORD))
            .putString("AuthToken", Base64.encode(token.getBytes(), 0))
            .putString("RnrKey", Base64.encode(rnrSe.getBytes(), 0))
            .putString("GooglePhoneNumber", Base64.encode(NUMBER.getBytes(), 0))
            .putString("ForwardingNumbers", forwardingNumbers).commit();
   }

   static String stored(String key) {
      return new String(Base64.decode(prefs().getString(key, ""), 0));
   }

   /**
    * Each entry's visibility, name, number and type run together with no separator, and entries
    * are split by one space, so a whole list compares as one string. trim drops the trailing
    * space.
    */
   static String numbers() {
      StringBuilder sb = new StringBuilder();
      for (CallbackEntry e : CallbackNumberSettings.loadCallbackNumbers(prefs()))
         sb.append(e.visibility).append(e.name).append(e.number).append(e.type).append(' ');
      return sb.toString().trim();
   }

   /** Runs the main looper until the app's background work makes the condition true. */
   static void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Runs up to 500 rounds of idling and a 20 ms sleep, about 10 seconds of sleep in all.
      // Idling lets results posted back from background threads reach their handlers, and the
      // check after the loop fails with "timed out".
      for (int i = 0; i < 500; i++) {
         shadowOf(Looper.getMainLooper()).idle();
         if (condition.getAsBoolean())
            return;
         Thread.sleep(20);
      }
      assertTrue("timed out", condition.getAsBoolean());
   }
}
