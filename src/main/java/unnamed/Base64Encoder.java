/*
 * Turns bytes into Base64 text in one pass. encode packs each three input bytes into a 24-bit
 * value, and put writes its six-bit digits. A short tail gets two or three digits plus optional
 * '=' padding, and newline ends each 76-character line. The caller must size output large enough,
 * and outputIndex afterwards holds the length written.
 */
package unnamed;

/**
 * Encodes bytes as Base64 text into output. Flags as in Android: 1 no padding, 2 no line breaks,
 * 4 CRLF line breaks; otherwise '=' padding and a "\n" after every 76 characters and at the end.
 */
final class Base64Encoder extends Coder {
	private static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	/**
	 * 19 groups of four digits make the 76-character line.
	 */
	private static final int LINE_GROUPS = 19;

	public final boolean do_padding;
	public final boolean do_newline;
	public final boolean do_cr;

	public Base64Encoder(int flags, byte[] output) {
		this.output = output;
		do_padding = (flags & 1) == 0;
		do_newline = (flags & 2) == 0;
		do_cr = (flags & 4) != 0;
	}

	/**
	 * Encodes the whole input in one call, from output index 0.
	 */
	public final boolean encode(byte[] input, int offset, int length, boolean finish) {
		int op = 0;
		int groups = 0;
		int end = offset + length;
		int p = offset;
		for (; p + 3 <= end; p += 3) {
			// For bytes 0x4D 0x61 0x6E, v is 0x4D616E, whose six-bit digits 19, 22, 5 and 46 give
			// "TWFu".
			int v = ((input[p] & 255) << 16) | ((input[p + 1] & 255) << 8) | (input[p + 2] & 255);
			op = put(v, 4, op);
			// Because of the reset, exactly 57 input bytes end with one line break, not two.
			if (++groups == LINE_GROUPS && do_newline) {
				op = newline(op);
				groups = 0;
			}
		}
		int rest = end - p;
		if (rest > 0) {
			int v = (input[p] & 255) << 16;
			if (rest == 2)
				v |= (input[p + 1] & 255) << 8;
			op = put(v, rest + 1, op);
			if (do_padding)
				for (int i = rest + 1; i < 4; i++)
					output[op++] = '=';
			groups++;
		}
		// Empty input writes nothing and leaves outputIndex at 0.
		if (groups > 0 && do_newline)
			op = newline(op);
		outputIndex = op;
		return true;
	}

	// writes the first count digits of the 24-bit group v
	private int put(int v, int count, int op) {
		for (int i = 0; i < count; i++)
			output[op++] = ALPHABET[(v >> (18 - 6 * i)) & 63];
		return op;
	}

	private int newline(int op) {
		if (do_cr)
			output[op++] = '\r';
		output[op++] = '\n';
		return op;
	}
}
