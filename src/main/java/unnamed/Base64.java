/*
 * Base64 helpers that size a buffer, pass the work to Base64Decoder or Base64Encoder and return a
 * result of exact length. The flags arguments are ignored, because both coders are always built
 * with DEFAULT.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Utilities for encoding and decoding the Base64 representation of
 * binary data.
 */
public class Base64 {
  /**
   * Default values for encoder/decoder flags.
   */
  public static final int DEFAULT = 0;

  private Base64() { }  // don't instantiate

  /**
   * Decodes the Base-64 encoded input data.
   *
   * @param input the input to decode
   * @param flags not used
   */
  public static byte[] decode(String input, int flags) {
    // Allocate space for the most data the input could represent.
    byte[] input_bytes = input.getBytes();
    int len = input_bytes.length;
    // Four input characters give at most three bytes, so len*3/4 is an upper bound; for example, 8
    // characters give room for 6 bytes. Padded input yields less, such as 4 bytes when the 8
    // characters end in two padding characters, which is why the trim below exists.
    Base64Decoder decoder = new Base64Decoder(DEFAULT, new byte[len*3/4]);

    // A false return from the decoder is reported as IllegalArgumentException instead of returning
    // partial output.
    if (!decoder.decode(input_bytes, 0, len, true)) {
      throw new IllegalArgumentException("bad base-64");
    }

    // Maybe we got lucky and allocated exactly enough output space.
    if (decoder.outputIndex == decoder.output.length) {
      return decoder.output;
    }

    // Need to shorten the array, so allocate a new one of the
    // right size and copy.
    byte[] temp = new byte[decoder.outputIndex];
    System.arraycopy(decoder.output, 0, temp, 0, decoder.outputIndex);
    return temp;
  }

  /**
   * Base64-encode the given data and return a newly allocated
   * String with the result.
   *
   * @param input   the data to encode
   * @param flags   not used
   */
  public static String encode(byte[] input, int flags) {
    try {
    	int inputLength = input.length;
      Base64Encoder encoder = new Base64Encoder(DEFAULT, null);

      // Compute the size of the output as a function of the size
      // of the input and the flags
      int output_len = inputLength / 3 * 4;

      if (encoder.do_padding) {
        if (inputLength % 3 > 0) {
          output_len += 4;
        }
      } else {
        switch (inputLength % 3) {
          case 0: break;
          case 1: output_len += 2; break;
          case 2: output_len += 3; break;
        }
      }

      // one line terminator per started block of 57 input bytes
      if (encoder.do_newline && inputLength > 0) {
        // For example, 10 bytes start one block and add 1 character, or 2 with CR; 114 bytes make
        // 2 blocks, and 115 bytes make 3.
        output_len += ((inputLength - 1) / 57 + 1)
        	* (encoder.do_cr ? 2 : 1);
      }

      encoder.output = new byte[output_len];
      encoder.encode(input, 0, inputLength, true);

      // With assertions enabled, this checks that the encoder filled exactly the computed length.
      // The size logic above must stay in step with the encoder's flags.
      assert encoder.outputIndex == output_len;

      return new String(encoder.output, "US-ASCII");

    } catch (UnsupportedEncodingException uee) {
      // Every Java platform must support US-ASCII, so this catch is treated as unreachable and
      // rethrown unchecked.
      throw new AssertionError(uee);
    }
  }
}
