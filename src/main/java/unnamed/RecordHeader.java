package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class RecordHeader
{
	// block separator: ',' for an image, ';' at the end
	public byte separator;
	// left edge
	public short left;
	// top edge
	public short top;
	
	// size
	public short width;
	public short height;
	
	// set of flags
	private byte flags;

	/**
	 * Only the low 8 bits of separator are kept. All flags start cleared.
	 */
	public RecordHeader(final short width, final short height, final char separator)
	{
		this.separator = (byte) separator;
		left = 0;
		top = 0;
		
		this.width = width;
		this.height = height;
		
		setColorTableSize((byte) 0x00);
		setReserved((byte) 0x00);
		setSorted((byte) 0x00);
		setInterlaced((byte) 0x00);
		setLocalColorTable((byte) 0x00);
	}

	/**
	 * Field order is separator, left, top, width, height, then flags, as in a GIF image descriptor.
	 */
	public final void write(final OutputStream outputStream) throws IOException
	{
		outputStream.write(separator);
		StreamUtils.writeShort(outputStream, left);
		StreamUtils.writeShort(outputStream, top);
		StreamUtils.writeShort(outputStream, width);
		StreamUtils.writeShort(outputStream, height);
		outputStream.write(flags);
	}

	public final void setColorTableSize(byte v)
	{
		// Flags layout: bits 0 to 2 are the local colour table size, 3 to 4 reserved, 5 sorted, 6
		// interlaced, 7 local colour table. Setters only OR bits in, so a set bit cannot be cleared.
		flags |= (v & 0x07);
	}

	public final void setReserved(byte v)
	{
		flags |= (v & 0x03) << 3;
	}

	public final void setSorted(byte v)
	{
		flags |= (v & 0x01) << 5;
	}

	public final void setInterlaced(byte v)
	{
		flags |= (v & 0x01) << 6;
	}

	public final void setLocalColorTable(byte v)
	{
		flags |= (v & 0x01) << 7;
	}
	
}
