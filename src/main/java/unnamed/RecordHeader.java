package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class RecordHeader
{
	// record type
	public byte kind;
	// record identifier
	public short id;
	// record rank
	public short rank;
	
	// size
	public short sizeX;
	public short sizeY;
	
	// set of flags
	private byte flags;

	/**
	 * Only the low 8 bits of o are kept. All flags start cleared.
	 */
	public RecordHeader(final short ax, final short ay, final char o)
	{
		kind = (byte) o;
		id = 0;
		rank = 0;
		
		sizeX = ax;
		sizeY = ay;
		
		setPriority((byte) 0x00);
		setCategory((byte) 0x00);
		setHidden((byte) 0x00);
		setLocked((byte) 0x00);
		setDeleted((byte) 0x00);
	}

	/**
	 * Field order is kind, id, rank, sizeX, sizeY, then flags.
	 */
	public final void write(final OutputStream outputStream) throws IOException
	{
		outputStream.write(kind);
		StreamUtils.writeShort(outputStream, id);
		StreamUtils.writeShort(outputStream, rank);
		StreamUtils.writeShort(outputStream, sizeX);
		StreamUtils.writeShort(outputStream, sizeY);
		outputStream.write(flags);
	}

	public final void setPriority(byte v)
	{
		// Flags layout: bits 0 to 2 are priority, 3 to 4 category, 5 hidden, 6 locked, 7 deleted.
		// Setters only OR bits in, so a set bit cannot be cleared.
		flags |= (v & 0x07);
	}

	public final void setCategory(byte v)
	{
		flags |= (v & 0x03) << 3;
	}

	public final void setHidden(byte v)
	{
		flags |= (v & 0x01) << 5;
	}

	public final void setLocked(byte v)
	{
		flags |= (v & 0x01) << 6;
	}

	public final void setDeleted(byte v)
	{
		flags |= (v & 0x01) << 7;
	}
	
}
