package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Header of 7 bytes: source and target ids as shorts via StreamUtils, then flags, statusA and
 * statusB as single bytes.
 */
public final class PacketHeader {
    public short sourceId;
    public short targetId;
    private byte flags; // bit0..2: L, 3: T, 4..6: P, 7: A
    public byte statusA;
    public byte statusB;

    public PacketHeader(short src, short tgt, int len) {
        sourceId = src;
        targetId = tgt;
        // Only the low 3 bits of bitsFor(len) - 1 survive in the L field.
        setLength((byte) (StreamUtils.bitsFor(len) - 1));
        setAck((byte) 1);
        setType((byte) 0);
        setPriority((byte) 7);
        statusA = 0;
        statusB = 0;
    }

    public final void writeTo(OutputStream outputstream) throws IOException {
        StreamUtils.writeShort(outputstream, sourceId);
        StreamUtils.writeShort(outputstream, targetId);
        outputstream.write(flags);
        outputstream.write(statusA);
        outputstream.write(statusB);
    }

    /**
     * The setters only OR bits in and never clear them, so each field can be set only once from
     * zero. The constructor's values give flags 0xF0 | L, e.g. 0xF2 for L = 2.
     */
    public final void setLength(byte len) { flags |= len & 7; }

    public final void setType(byte type) { flags |= (type & 1) << 3; }

    public final void setPriority(byte pr) { flags |= (pr & 7) << 4; }

    public final void setAck(byte ack) { flags |= (ack & 1) << 7; }
}
