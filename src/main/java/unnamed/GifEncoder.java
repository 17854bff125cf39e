package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class GifEncoder {
	public byte[] pixelData;
	public byte[] colorTable;
	public int colorCount;

	/**
	 * These hold the image width and height from the constructor. Both descriptors below write
	 * them.
	 */
	public short imageWidth;
	public short imageHeight;
	
  /**
   * @param pixelData An array of pixel data. Each byte of pixel data represents the
   * index of the color in the colormap to use for the pixel in that position.
   * @param reds red channel values of the colormap
   * @param greens green channel values of the colormap
   * @param blues blue channel values of the colormap
   * @param bufferDepth value from which the number of colormap entries is derived
   * @param imageWidth The width in pixels of the image.
   * @param imageHeight The height in pixels of the image.
   */
	public GifEncoder(final byte[] pixelData,
                    final int[] reds,
                    final int[] greens,
                    final int[] blues,
				          final int bufferDepth,
                    final short imageWidth,
                    final short imageHeight)
	{
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.pixelData = pixelData;

		// Always a power of two. reds, greens and blues need at least colorCount entries, or the
		// loop throws ArrayIndexOutOfBoundsException.
		this.colorCount =
      1 <<
      StreamUtils.bitsFor(bufferDepth);

		this.colorTable = new byte[3 * this.colorCount];
		for (int i = 0; i < this.colorCount; ++i)
		{
			// Three bytes per entry in red, green, blue order. The cast keeps only the low 8 bits.
			colorTable[(i * 3)] = (byte) reds[i];
			colorTable[(i * 3) + 1] = (byte) greens[i];
			colorTable[(i * 3) + 2] = (byte) blues[i];
		}
	}

	/**
	 * Encodes and writes <code>pixels</code> to <code>out</code>, which must
	 * be an open stream.
	 * @param out the open stream to write the GIF image to
	 * @throws IOException if the image data fails to write
	 */
	public final void writeTo(
    final OutputStream out)
  throws
    IOException
	{
		// Write GIF file format version 87a
		StreamUtils.writeString(
			out,
			"GIF87a");

		// Write GIF file header
		final PacketHeader localScreenDescriptor =
			new PacketHeader(
				imageWidth,
				imageHeight,
				this.colorCount);
		localScreenDescriptor.writeTo(out);

		// Write out the global color table

		out.write(this.colorTable, 0, this.colorTable.length);

		// Writes the image descriptor
		final RecordHeader imageDescriptor =
			new RecordHeader(
        imageWidth,
				imageHeight,
				',');
		imageDescriptor.write(
			out);

		// Prepares to write pixel data

		byte codeSize =
			StreamUtils.bitsFor(this.colorCount);
		// GIF needs an LZW minimum code size of at least 2, so 2-color images use 2.
		if (codeSize == 1)
		{
			codeSize++;
		}

		out.write(codeSize);

		LzwEncoder.encode(out, codeSize, this.pixelData);

		// A zero-length block ends the image data sub-blocks.
		out.write(0);

		// Write out a header to denote end of stream

		final RecordHeader endOfStreamPacketHeader =
			new RecordHeader(
        (short)0,
        (short)0,
				';');
		endOfStreamPacketHeader.write(out);

		// flush the output

		out.flush();
	}
}
