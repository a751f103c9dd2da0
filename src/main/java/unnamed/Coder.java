/*
 * Encoders write into output and leave the written length in outputIndex.
 */
package unnamed;

/**
 * Base of the Base64 encoder and decoder: the output buffer and the count of bytes written to it.
 */
abstract class Coder {
	public byte[] output;
	public int outputIndex;
}
