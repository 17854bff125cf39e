package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The GIF logical screen descriptor, 7 bytes: width and height as shorts via StreamUtils, then the
 * packed flags, the background colour index and the pixel aspect ratio as single bytes.
 */
public final class PacketHeader {
    public short width;
    public short height;
    private byte flags; // bits 0..2: table size, 3: sorted, 4..6: colour resolution, 7: global table
    public byte backgroundColorIndex;
    public byte pixelAspectRatio;

    public PacketHeader(short width, short height, int colorCount) {
        this.width = width;
        this.height = height;
        // Only the low 3 bits of bitsFor(colorCount) - 1 survive in the colour table size field.
        setColorTableSize((byte) (StreamUtils.bitsFor(colorCount) - 1));
        setGlobalColorTable((byte) 1);
        setSorted((byte) 0);
        setColorResolution((byte) 7);
        backgroundColorIndex = 0;
        pixelAspectRatio = 0;
    }

    public final void writeTo(OutputStream outputstream) throws IOException {
        StreamUtils.writeShort(outputstream, width);
        StreamUtils.writeShort(outputstream, height);
        outputstream.write(flags);
        outputstream.write(backgroundColorIndex);
        outputstream.write(pixelAspectRatio);
    }

    /**
     * The setters only OR bits in and never clear them, so each field can be set only once from
     * zero. The constructor's values give flags 0xF0 | size, e.g. 0xF2 for size 2.
     */
    public final void setColorTableSize(byte size) { flags |= size & 7; }

    public final void setSorted(byte sorted) { flags |= (sorted & 1) << 3; }

    public final void setColorResolution(byte resolution) { flags |= (resolution & 7) << 4; }

    public final void setGlobalColorTable(byte present) { flags |= (present & 1) << 7; }
}
