package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packs bit fields low bit first into blocks of up to 255 bytes. Each block is written after a
 * length byte.
 */
public final class BitWriter
{
	public OutputStream output;
	
	public byte[] buffer;
	public int bufferLength;
	public int bitsLeft;
	
	public BitWriter(final OutputStream output)
	{
		this.output = output;
		this.buffer = new byte[0x100];
		// set to zero to allow for straight or 'zero-indexed' write
		this.bufferLength = 0;
		// bitsLeft counts the free high bits of buffer[bufferLength]. A value of 8 means the byte
		// is still untouched.
		this.bitsLeft = 8;
	}

	public final void flush() throws IOException
	{
		// determine length of buffer to flush; note: if bitsLeft is that of a fresh buffer, do not include last index
		final int length = bufferLength + (bitsLeft == 8 ? 0 : 1);
		
		// if length is greater than zero
		if (length > 0)
		{
			output.write(length); // write length code
			output.write(buffer, 0, length); // write buffer ...
			
			// reset buffer and cursors
			buffer[0] = (byte) 0x00;
			bufferLength = 0;
			bitsLeft = 8;
		}
		
	}
	
	public final void writeBits(int i, int nBits) throws IOException
	{
		final int bitsToWrite = nBits;
		int bits = nBits;
		int shift = 0;
		
		do
		{
			// no bits left, OR nearly no bits left AND just rolled over to next branch
			if
			(
					(bufferLength == 254 && bitsLeft == 0) ||
					(bufferLength > 254)
			)
			{
				// flush
				output.write(0xFF); // length code
				output.write(buffer, 0, 0xFF);
				// reset buffer and cursors
				buffer[0] = (byte) 0x00;
				bufferLength = 0;
				bitsLeft = 8;
			}
			
			// all bits fit into remaining
			if (bits <= bitsLeft)
			{
				// mask and shift value and push into place
				buffer[bufferLength] |= (i & ((1 << bits) - 1)) << (8 - bitsLeft);
				bitsLeft -= bits;
				bits = 0;
			} 
			else	// part of bits fit into buffer
			{
				// mask as many bits we can fit and push into place
				buffer[bufferLength] |= (i & ((1 << bitsLeft) - 1)) << (8 - bitsLeft);
				// The low bits go into the current byte and the remaining high bits continue in
				// the next byte.
				i >>= bitsLeft;
				bits -= bitsLeft;
				// roll over to next buffer byte and clear it
				buffer[++bufferLength] = (byte) 0x00;
				bitsLeft = 8;
			}
		// ... while there are bits yet to write
		} while (bits != 0);
	}

}
