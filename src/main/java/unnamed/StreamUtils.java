package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Class StreamUtils.
 *
 */
public final class StreamUtils {
	/**
	 * Bits for.
	 * 
	 * @param amount the amount
	 * @return the byte
	 */
	public static final byte bitsFor(int amount) {
		// Returns how many bits hold the values 0..amount-1, with a minimum of 1. For example, 5
		// gives 3 and 1 gives 1. Expects amount >= 0.
		byte count = 1;
		int rest = amount - 1;
		if (amount == 0) return 0;
		while ((rest >>= 1) != 0) count++;
		return count;
	}
	
	/**
	 * Writes a short value to the stream.
	 *
	 * @param out the out
	 * @param value the value
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static final void writeShort(OutputStream out, short value) throws IOException {
		// Little-endian: 0x1234 writes 0x34, then 0x12.
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}
	
	/**
	 * Writes a string to the stream without a length indicator. This should
	 * only be used with strings with which the receiving side knows the length
	 * beforehand (such as ASCI id's that have a fixed length).
	 * 
	 * @param out the out
	 * @param string the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static final void writeString(OutputStream out, String string) throws IOException {
		for (int i = 0; i < string.length(); ++i) {
			// Each char keeps only its low 8 bits, and no length or terminator is written.
			out.write((byte)string.charAt(i));
		}
	}
}
