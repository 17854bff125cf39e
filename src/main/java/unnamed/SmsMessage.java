package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One protocol message, carried in a binary SMS or on a Bluetooth stream. The args are ints and
 * strings read back in order; the first arg is the protocol tag. Sender, recipient, type and the
 * args travel in the message; the routing token and category travel in front of it on SMS only.
 * <p>
 * Holders count their references: obtain() and read() give one, acquire() adds one and release()
 * drops one. The args are dropped with the last reference.
 */
public final class SmsMessage {
	/** Goes to every member of the chat; relays pass it on. */
	public static final int TYPE_PLAIN = 0;
	/** Goes to the recipient alone. */
	public static final int TYPE_PRIVATE = 1;

	private static final byte ARG_INT = 0;
	private static final byte ARG_STRING = 1;

	public String routingToken;
	public int category;
	public String sender;
	public String recipient;
	public int type = TYPE_PLAIN;
	public Listener callback;
	public String filePath;

	private final Vector args = new Vector();
	private int nextArg = 0;
	private int references = 1;

	public static final SmsMessage obtain() {
		return new SmsMessage();
	}

	public final synchronized void acquire() {
		references++;
	}

	public final synchronized void release() {
		if (--references == 0) {
			args.removeAllElements();
			callback = null;
		}
	}

	public final void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public final void addArg(int value) {
		args.addElement(new Integer(value));
	}

	/**
	 * value is a String; null is sent as an empty string.
	 */
	public final void addArg(Object value) {
		args.addElement(value == null ? "" : value);
	}

	public final int nextInt() {
		return ((Integer) args.elementAt(nextArg++)).intValue();
	}

	public final String nextToken() {
		return (String) args.elementAt(nextArg++);
	}

	/**
	 * The next read starts again at the tag.
	 */
	public final void rewind() {
		nextArg = 0;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeUTF(sender == null ? "" : sender);
		out.writeUTF(recipient == null ? "" : recipient);
		out.writeInt(type);
		int count = args.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			Object arg = args.elementAt(i);
			if (arg instanceof Integer) {
				out.writeByte(ARG_INT);
				out.writeInt(((Integer) arg).intValue());
			} else {
				out.writeByte(ARG_STRING);
				out.writeUTF((String) arg);
			}
		}
	}

	/**
	 * Reads what write wrote; empty addresses come back as null.
	 */
	public static final SmsMessage read(DataInputStream in) throws IOException {
		SmsMessage msg = obtain();
		msg.sender = emptyToNull(in.readUTF());
		msg.recipient = emptyToNull(in.readUTF());
		msg.type = in.readInt();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			if (in.readByte() == ARG_INT) {
				msg.addArg(in.readInt());
			} else {
				msg.addArg(in.readUTF());
			}
		}
		return msg;
	}

	private static String emptyToNull(String s) {
		return s.length() == 0 ? null : s;
	}
}
