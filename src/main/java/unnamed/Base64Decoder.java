/*
 * Decodes Base64 text held in a byte array into the inherited output buffer, using one of two
 * alphabets chosen at construction. Each decode call walks the input once. It takes a fast path
 * over whole four-character groups and falls back to a per-character state machine whenever a
 * table lookup is negative. The state field counts digits gathered in the current group (0–3),
 * tracks padding (4 and 5), or holds 6 after a failure, after which every later call returns false
 * at once.
 */
package unnamed;

final class Base64Decoder extends Coder {
	/**
	 * Maps each byte value 0–255 to its six-bit digit, or to -1 (skipped) or -2 ('='), for the
	 * alphabet where '+' is 62 and '/' is 63.
	 */
	private static final int[] STANDARD_DECODE_TABLE;
	/**
	 * Same layout as the standard table, except that '-' is 62 and '_' is 63 while '+' and '/' are
	 * skipped.
	 */
	private static final int[] URL_SAFE_DECODE_TABLE;
	/**
	 * One of the two shared static tables, picked by the constructor's flags; decode only reads
	 * it.
	 */
	private final int[] decodeTable;
	/**
	 * 0–3: digits gathered in the current group; 4: '=' seen after two digits; 5: padding
	 * finished; 6: failed, and it stays failed.
	 */
	private int state;
	private int value;

	// -1 marks characters that are skipped, -2 marks the padding character '='
	static {
		// 'A' (65) is never assigned, so Java's zero default gives it digit 0; every other index
		// from 0 to 255 is set explicitly below.
		int[] a = new int[256];
		a[0] = -1;
		a[1] = -1;
		a[2] = -1;
		a[3] = -1;
		a[4] = -1;
		a[5] = -1;
		a[6] = -1;
		a[7] = -1;
		a[8] = -1;
		a[9] = -1;
		a[10] = -1;
		a[11] = -1;
		a[12] = -1;
		a[13] = -1;
		a[14] = -1;
		a[15] = -1;
		a[16] = -1;
		a[17] = -1;
		a[18] = -1;
		a[19] = -1;
		a[20] = -1;
		a[21] = -1;
		a[22] = -1;
		a[23] = -1;
		a[24] = -1;
		a[25] = -1;
		a[26] = -1;
		a[27] = -1;
		a[28] = -1;
		a[29] = -1;
		a[30] = -1;
		a[31] = -1;
		a[32] = -1;
		a[33] = -1;
		a[34] = -1;
		a[35] = -1;
		a[36] = -1;
		a[37] = -1;
		a[38] = -1;
		a[39] = -1;
		a[40] = -1;
		a[41] = -1;
		a[42] = -1;
		a[43] = 62;
		a[44] = -1;
		a[45] = -1;
		a[46] = -1;
		a[47] = 63;
		a[48] = 52;
		a[49] = 53;
		a[50] = 54;
		a[51] = 55;
		a[52] = 56;
		a[53] = 57;
		a[54] = 58;
		a[55] = 59;
		a[56] = 60;
		a[57] = 61;
		a[58] = -1;
		a[59] = -1;
		a[60] = -1;
		a[61] = -2;
		a[62] = -1;
		a[63] = -1;
		a[64] = -1;
		a['B'] = 1;
		a['C'] = 2;
		a['D'] = 3;
		a['E'] = 4;
		a['F'] = 5;
		a['G'] = 6;
		a['H'] = 7;
		a['I'] = 8;
		a['J'] = 9;
		a['K'] = 10;
		a['L'] = 11;
		a['M'] = 12;
		a['N'] = 13;
		a['O'] = 14;
		a['P'] = 15;
		a['Q'] = 16;
		a['R'] = 17;
		a['S'] = 18;
		a['T'] = 19;
		a['U'] = 20;
		a['V'] = 21;
		a['W'] = 22;
		a['X'] = 23;
		a['Y'] = 24;
		a['Z'] = 25;
		a[91] = -1;
		a[92] = -1;
		a[93] = -1;
		a[94] = -1;
		a[95] = -1;
		a[96] = -1;
		a['a'] = 26;
		a['b'] = 27;
		a['c'] = 28;
		a['d'] = 29;
		a['e'] = 30;
		a['f'] = 31;
		a['g'] = 32;
		a['h'] = 33;
		a['i'] = 34;
		a['j'] = 35;
		a['k'] = 36;
		a['l'] = 37;
		a['m'] = 38;
		a['n'] = 39;
		a['o'] = 40;
		a['p'] = 41;
		a['q'] = 42;
		a['r'] = 43;
		a['s'] = 44;
		a['t'] = 45;
		a['u'] = 46;
		a['v'] = 47;
		a['w'] = 48;
		a['x'] = 49;
		a['y'] = 50;
		a['z'] = 51;
		a[123] = -1;
		a[124] = -1;
		a[125] = -1;
		a[126] = -1;
		a[127] = -1;
		a[128] = -1;
		a[129] = -1;
		a[130] = -1;
		a[131] = -1;
		a[132] = -1;
		a[133] = -1;
		a[134] = -1;
		a[135] = -1;
		a[136] = -1;
		a[137] = -1;
		a[138] = -1;
		a[139] = -1;
		a[140] = -1;
		a[141] = -1;
		a[142] = -1;
		a[143] = -1;
		a[144] = -1;
		a[145] = -1;
		a[146] = -1;
		a[147] = -1;
		a[148] = -1;
		a[149] = -1;
		a[150] = -1;
		a[151] = -1;
		a[152] = -1;
		a[153] = -1;
		a[154] = -1;
		a[155] = -1;
		a[156] = -1;
		a[157] = -1;
		a[158] = -1;
		a[159] = -1;
		a[160] = -1;
		a[161] = -1;
		a[162] = -1;
		a[163] = -1;
		a[164] = -1;
		a[165] = -1;
		a[166] = -1;
		a[167] = -1;
		a[168] = -1;
		a[169] = -1;
		a[170] = -1;
		a[171] = -1;
		a[172] = -1;
		a[173] = -1;
		a[174] = -1;
		a[175] = -1;
		a[176] = -1;
		a[177] = -1;
		a[178] = -1;
		a[179] = -1;
		a[180] = -1;
		a[181] = -1;
		a[182] = -1;
		a[183] = -1;
		a[184] = -1;
		a[185] = -1;
		a[186] = -1;
		a[187] = -1;
		a[188] = -1;
		a[189] = -1;
		a[190] = -1;
		a[191] = -1;
		a[192] = -1;
		a[193] = -1;
		a[194] = -1;
		a[195] = -1;
		a[196] = -1;
		a[197] = -1;
		a[198] = -1;
		a[199] = -1;
		a[200] = -1;
		a[201] = -1;
		a[202] = -1;
		a[203] = -1;
		a[204] = -1;
		a[205] = -1;
		a[206] = -1;
		a[207] = -1;
		a[208] = -1;
		a[209] = -1;
		a[210] = -1;
		a[211] = -1;
		a[212] = -1;
		a[213] = -1;
		a[214] = -1;
		a[215] = -1;
		a[216] = -1;
		a[217] = -1;
		a[218] = -1;
		a[219] = -1;
		a[220] = -1;
		a[221] = -1;
		a[222] = -1;
		a[223] = -1;
		a[224] = -1;
		a[225] = -1;
		a[226] = -1;
		a[227] = -1;
		a[228] = -1;
		a[229] = -1;
		a[230] = -1;
		a[231] = -1;
		a[232] = -1;
		a[233] = -1;
		a[234] = -1;
		a[235] = -1;
		a[236] = -1;
		a[237] = -1;
		a[238] = -1;
		a[239] = -1;
		a[240] = -1;
		a[241] = -1;
		a[242] = -1;
		a[243] = -1;
		a[244] = -1;
		a[245] = -1;
		a[246] = -1;
		a[247] = -1;
		a[248] = -1;
		a[249] = -1;
		a[250] = -1;
		a[251] = -1;
		a[252] = -1;
		a[253] = -1;
		a[254] = -1;
		a[255] = -1;
		STANDARD_DECODE_TABLE = a;
		// Second table: the same assignments except at 43, 45, 47 and 95, again leaving 65 at its
		// default 0.
		a = new int[256];
		a[0] = -1;
		a[1] = -1;
		a[2] = -1;
		a[3] = -1;
		a[4] = -1;
		a[5] = -1;
		a[6] = -1;
		a[7] = -1;
		a[8] = -1;
		a[9] = -1;
		a[10] = -1;
		a[11] = -1;
		a[12] = -1;
		a[13] = -1;
		a[14] = -1;
		a[15] = -1;
		a[16] = -1;
		a[17] = -1;
		a[18] = -1;
		a[19] = -1;
		a[20] = -1;
		a[21] = -1;
		a[22] = -1;
		a[23] = -1;
		a[24] = -1;
		a[25] = -1;
		a[26] = -1;
		a[27] = -1;
		a[28] = -1;
		a[29] = -1;
		a[30] = -1;
		a[31] = -1;
		a[32] = -1;
		a[33] = -1;
		a[34] = -1;
		a[35] = -1;
		a[36] = -1;
		a[37] = -1;
		a[38] = -1;
		a[39] = -1;
		a[40] = -1;
		a[41] = -1;
		a[42] = -1;
		a[43] = -1;
		a[44] = -1;
		a[45] = 62;
		a[46] = -1;
		a[47] = -1;
		a[48] = 52;
		a[49] = 53;
		a[50] = 54;
		a[51] = 55;
		a[52] = 56;
		a[53] = 57;
		a[54] = 58;
		a[55] = 59;
		a[56] = 60;
		a[57] = 61;
		a[58] = -1;
		a[59] = -1;
		a[60] = -1;
		a[61] = -2;
		a[62] = -1;
		a[63] = -1;
		a[64] = -1;
		a['B'] = 1;
		a['C'] = 2;
		a['D'] = 3;
		a['E'] = 4;
		a['F'] = 5;
		a['G'] = 6;
		a['H'] = 7;
		a['I'] = 8;
		a['J'] = 9;
		a['K'] = 10;
		a['L'] = 11;
		a['M'] = 12;
		a['N'] = 13;
		a['O'] = 14;
		a['P'] = 15;
		a['Q'] = 16;
		a['R'] = 17;
		a['S'] = 18;
		a['T'] = 19;
		a['U'] = 20;
		a['V'] = 21;
		a['W'] = 22;
		a['X'] = 23;
		a['Y'] = 24;
		a['Z'] = 25;
		a[91] = -1;
		a[92] = -1;
		a[93] = -1;
		a[94] = -1;
		a[95] = 63;
		a[96] = -1;
		a['a'] = 26;
		a['b'] = 27;
		a['c'] = 28;
		a['d'] = 29;
		a['e'] = 30;
		a['f'] = 31;
		a['g'] = 32;
		a['h'] = 33;
		a['i'] = 34;
		a['j'] = 35;
		a['k'] = 36;
		a['l'] = 37;
		a['m'] = 38;
		a['n'] = 39;
		a['o'] = 40;
		a['p'] = 41;
		a['q'] = 42;
		a['r'] = 43;
		a['s'] = 44;
		a['t'] = 45;
		a['u'] = 46;
		a['v'] = 47;
		a['w'] = 48;
		a['x'] = 49;
		a['y'] = 50;
		a['z'] = 51;
		a[123] = -1;
		a[124] = -1;
		a[125] = -1;
		a[126] = -1;
		a[127] = -1;
		a[128] = -1;
		a[129] = -1;
		a[130] = -1;
		a[131] = -1;
		a[132] = -1;
		a[133] = -1;
		a[134] = -1;
		a[135] = -1;
		a[136] = -1;
		a[137] = -1;
		a[138] = -1;
		a[139] = -1;
		a[140] = -1;
		a[141] = -1;
		a[142] = -1;
		a[143] = -1;
		a[144] = -1;
		a[145] = -1;
		a[146] = -1;
		a[147] = -1;
		a[148] = -1;
		a[149] = -1;
		a[150] = -1;
		a[151] = -1;
		a[152] = -1;
		a[153] = -1;
		a[154] = -1;
		a[155] = -1;
		a[156] = -1;
		a[157] = -1;
		a[158] = -1;
		a[159] = -1;
		a[160] = -1;
		a[161] = -1;
		a[162] = -1;
		a[163] = -1;
		a[164] = -1;
		a[165] = -1;
		a[166] = -1;
		a[167] = -1;
		a[168] = -1;
		a[169] = -1;
		a[170] = -1;
		a[171] = -1;
		a[172] = -1;
		a[173] = -1;
		a[174] = -1;
		a[175] = -1;
		a[176] = -1;
		a[177] = -1;
		a[178] = -1;
		a[179] = -1;
		a[180] = -1;
		a[181] = -1;
		a[182] = -1;
		a[183] = -1;
		a[184] = -1;
		a[185] = -1;
		a[186] = -1;
		a[187] = -1;
		a[188] = -1;
		a[189] = -1;
		a[190] = -1;
		a[191] = -1;
		a[192] = -1;
		a[193] = -1;
		a[194] = -1;
		a[195] = -1;
		a[196] = -1;
		a[197] = -1;
		a[198] = -1;
		a[199] = -1;
		a[200] = -1;
		a[201] = -1;
		a[202] = -1;
		a[203] = -1;
		a[204] = -1;
		a[205] = -1;
		a[206] = -1;
		a[207] = -1;
		a[208] = -1;
		a[209] = -1;
		a[210] = -1;
		a[211] = -1;
		a[212] = -1;
		a[213] = -1;
		a[214] = -1;
		a[215] = -1;
		a[216] = -1;
		a[217] = -1;
		a[218] = -1;
		a[219] = -1;
		a[220] = -1;
		a[221] = -1;
		a[222] = -1;
		a[223] = -1;
		a[224] = -1;
		a[225] = -1;
		a[226] = -1;
		a[227] = -1;
		a[228] = -1;
		a[229] = -1;
		a[230] = -1;
		a[231] = -1;
		a[232] = -1;
		a[233] = -1;
		a[234] = -1;
		a[235] = -1;
		a[236] = -1;
		a[237] = -1;
		a[238] = -1;
		a[239] = -1;
		a[240] = -1;
		a[241] = -1;
		a[242] = -1;
		a[243] = -1;
		a[244] = -1;
		a[245] = -1;
		a[246] = -1;
		a[247] = -1;
		a[248] = -1;
		a[249] = -1;
		a[250] = -1;
		a[251] = -1;
		a[252] = -1;
		a[253] = -1;
		a[254] = -1;
		a[255] = -1;
		URL_SAFE_DECODE_TABLE = a;
	}

	/**
	 * Bit 8 of flags selects the URL-safe table and other bits are ignored here. The output
	 * reference is stored as given and writes are unchecked, so it must hold at least three bytes
	 * per four input characters.
	 */
	public Base64Decoder(int flags, byte[] output) {
		this.output = output;
		this.decodeTable = (flags & 8) == 0 ? STANDARD_DECODE_TABLE : URL_SAFE_DECODE_TABLE;
		this.state = 0;
		this.value = 0;
	}

	/**
	 * Writes from output index 0 on every call and records the byte count in outputIndex. Returns
	 * false on malformed input.
	 */
	public final boolean decode(byte[] input, int offset, int length, boolean finish) {
		// A previous failure leaves state at 6, so all further input is rejected without being
		// read.
		if (this.state == 6) {
			return false;
		}
		int end = offset + length;
		// Fields are copied into locals for the loop; only state is written back, either as 6 on
		// failure or as the final local state on success.
		int state = this.state;
		int value = this.value;
		int outIndex = 0;
		byte[] output = this.output;
		int[] table = this.decodeTable;
		int pos = offset;
		while (pos < end) {
			// The fast path runs only at a group boundary, so a partial group left by the state
			// machine is finished one character at a time first.
			if (state == 0) {
				// fast path: decode whole groups of four characters until a skipped or padding character shows up
				for (; pos + 4 <= end; pos += 4) {
					// Example: "TWFu" gives digits 19, 22, 5 and 46, so value = 4980736 | 90112 |
					// 320 | 46 = 0x4D616E, written as bytes 0x4D, 0x61, 0x6E.
					value = (table[input[pos] & 255] << 18) | (table[input[pos + 1] & 255] << 12)
							| (table[input[pos + 2] & 255] << 6) | table[input[pos + 3] & 255];
					// A negative lookup shifted left stays negative and makes the OR negative, so
					// one test catches a skipped or padding character anywhere in the group. pos
					// stays at the group's start, so the state machine then redoes that group
					// character by character.
					if (value < 0) {
						break;
					}
					output[outIndex + 2] = (byte) value;
					output[outIndex + 1] = (byte) (value >> 8);
					output[outIndex] = (byte) (value >> 16);
					outIndex += 3;
				}
				// The fast path consumed every byte, leaving nothing for the state machine.
				if (pos >= end) {
					break;
				}
			}
			// Masking with 255 turns the signed byte into a table index from 0 to 255.
			int digit = table[input[pos++] & 255];
			switch (state) {
				// States 0 and 1 accept a digit or skip a -1 character; '=' this early fails,
				// because fewer than two digits cannot form a byte.
				case 0:
					if (digit >= 0) {
						value = digit;
						state++;
						break;
					}
					if (digit != -1) {
						this.state = 6;
						return false;
					}
					break;
				case 1:
					if (digit >= 0) {
						value = (value << 6) | digit;
						state++;
						break;
					}
					if (digit != -1) {
						this.state = 6;
						return false;
					}
					break;
				case 2:
					if (digit >= 0) {
						value = (value << 6) | digit;
						state++;
						break;
					}
					// Padding after two digits: value holds 12 bits and its top 8 form the one
					// byte. For example, "TQ" gives (19 << 6) | 16 = 1232, and 1232 >> 4 = 77.
					if (digit == -2) {
						output[outIndex] = (byte) (value >> 4);
						outIndex++;
						state = 4;
						break;
					}
					if (digit != -1) {
						this.state = 6;
						return false;
					}
					break;
				case 3:
					// The fourth digit completes 24 bits, written high byte first as in the fast
					// path, and the group starts over.
					if (digit >= 0) {
						value = (value << 6) | digit;
						output[outIndex + 2] = (byte) value;
						output[outIndex + 1] = (byte) (value >> 8);
						output[outIndex] = (byte) (value >> 16);
						outIndex += 3;
						state = 0;
						break;
					}
					// Padding after three digits: value holds 18 bits, and bits 17–2 form two
					// bytes. For example, "TWE" gives 79236; 79236 >> 10 = 77 and (79236 >> 2)
					// cast to byte = 97, with the low two bits dropped.
					if (digit == -2) {
						output[outIndex + 1] = (byte) (value >> 2);
						output[outIndex] = (byte) (value >> 10);
						outIndex += 2;
						state = 5;
						break;
					}
					if (digit != -1) {
						this.state = 6;
						return false;
					}
					break;
				// After one '=' only a second '=' (moving to state 5) or skipped characters are
				// allowed.
				case 4:
					if (digit == -2) {
						state++;
						break;
					}
					if (digit != -1) {
						this.state = 6;
						return false;
					}
					break;
				// Once padding is complete, anything but a skipped character fails.
				case 5:
					if (digit != -1) {
						this.state = 6;
						return false;
					}
					break;
				default:
					break;
			}
		}
		// At end of input, a single leftover digit cannot form a byte and fails, as does one '='
		// without its pair; two or three leftover digits are flushed as if padded.
		switch (state) {
			case 1:
				this.state = 6;
				return false;
			case 2:
				output[outIndex] = (byte) (value >> 4);
				outIndex++;
				break;
			case 3:
				// Same 18-bit split as the '=' case in state 3, written one byte at a time.
				output[outIndex] = (byte) (value >> 10);
				outIndex++;
				output[outIndex] = (byte) (value >> 2);
				outIndex++;
				break;
			case 4:
				this.state = 6;
				return false;
			default:
				break;
		}
		// outputIndex receives the count of bytes written from index 0, telling the caller how
		// much of output is valid.
		this.state = state;
		this.outputIndex = outIndex;
		return true;
	}
}
