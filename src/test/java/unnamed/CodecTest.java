/*
 * Checks Base64 against the JDK encoder and PackedStringCodec round trips, including what packed
 * text must not reveal in plain form.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

/** The stored-credential packing and the Base64 it rests on. */
public class CodecTest {

   @Test
   public void base64RoundTripsEveryLengthWithAndroidsDefaultLayout() {
      // Seed 1 makes the data the same on every run. Lengths 0 to 200 cover every remainder mod 3
      // and outputs several lines long.
      Random random = new Random(1);
      for (int n = 0; n <= 200; n++) {
         byte[] data = new byte[n];
         random.nextBytes(data);
         String text = Base64.encode(data, Base64.DEFAULT);
         // padded, a line break after every 76 characters and at the end
         String plain = java.util.Base64.getEncoder().encodeToString(data);
         // The expected text is the JDK's unbroken output cut into 76-character lines, each ending
         // in a newline. 57 bytes give 76 characters on one line, 58 bytes give 80 characters as
         // 76 plus 4, and 0 bytes give the empty string.
         StringBuilder expected = new StringBuilder();
         for (int i = 0; i < plain.length(); i += 76)
            expected.append(plain, i, Math.min(plain.length(), i + 76)).append('\n');
         assertEquals(expected.toString(), text);
         assertArrayEquals(data, Base64.decode(text, 0));
      }
   }

   @Test
   public void base64DecodeSkipsWhitespaceAndRejectsBrokenInput() {
      // Spaces, CR and LF are skipped, and missing padding is accepted. Each bad input must raise
      // IllegalArgumentException, and fail names any input that was accepted.
      assertEquals("Man", new String(Base64.decode(" TW\r\nFu\n", 0)));
      assertEquals("Ma", new String(Base64.decode("TWE", 0)));
      for (String bad : new String[] { "T", "TQ=", "=TWFu", "TQ==TQ" })
         try {
            Base64.decode(bad, 0);
            fail(bad);
         } catch (IllegalArgumentException expected) {
         }
   }

   @Test
   public void packedCredentialsRoundTripAndHideThePlainText() {
      String packed = PackedStringCodec.encode("\u00e1rv\u00edz@example.com", "p:\u0151ss \u20ac");
      assertArrayEquals(new String[] { "\u00e1rv\u00edz@example.com", "p:\u0151ss \u20ac" },
            PackedStringCodec.decode(packed));
      // The packed form contains a newline and decodes as Base64 without error, yet its decoded
      // bytes hold no plain copy of the address.
      assertNotEquals(-1, packed.indexOf('\n'));
      assertEquals(-1, new String(Base64.decode(packed, 0)).indexOf("example"));
      // An empty second value still leaves the first readable, and decoding the empty string gives
      // one empty field, not an empty array.
      assertEquals("user", PackedStringCodec.decodeFirst(PackedStringCodec.encode("user", ""), "none"));
      assertArrayEquals(new String[] { "" }, PackedStringCodec.decode(""));
   }
}
