/*
 * Stand-in for the SMS network (stubs/, not the MIDlet): MicroEmulator's Connector opens
 * "sms://" URLs with this class. "sms://number:port" sends binary messages to the phone with
 * that number on this machine; "sms://:port" receives what other phones sent to this phone's
 * number and port. Messages are files in the receiver's mailbox folder (see PhoneNetwork).
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private static int sequence = 0;

	/** The receiving folder of a server connection, else null. */
	private File inbox;

	/** The address a client connection sends to, else null. */
	private String target;

	private volatile boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		Connection conn = new Connection();
		String rest = name.substring("sms://".length());
		int colon = rest.indexOf(':');
		if (colon == 0) {
			conn.inbox = inbox(PhoneNetwork.ownNumber(), rest.substring(1));
			conn.inbox.mkdirs();
			deleteOnExit(PhoneNetwork.mailbox(PhoneNetwork.ownNumber()));
		} else {
			conn.target = name;
		}
		return conn;
	}

	private static File inbox(String number, String port) {
		return new File(PhoneNetwork.mailbox(number), "sms-" + port);
	}

	public Message newMessage(String type) {
		Binary message = new Binary();
		message.address = target;
		return message;
	}

	/**
	 * Writes the message into the receiver's inbox; throws when the network does not know the
	 * number.
	 */
	public void send(Message msg) throws IOException {
		String address = msg.getAddress();
		String number = PhoneNetwork.knownNumber(address);
		int colon = address.indexOf(':', "sms://".length());
		File box = inbox(number, colon < 0 ? "0" : address.substring(colon + 1));
		box.mkdirs();
		byte[] data = ((BinaryMessage) msg).getPayloadData();
		String name;
		synchronized (Connection.class) {
			name = System.currentTimeMillis() + "-" + (1000000 + sequence++) + "-" + PhoneNetwork.ownNumber();
		}
		File part = new File(box, name + ".part");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(part));
		try {
			out.writeUTF(PhoneNetwork.ownNumber());
			out.writeInt(data.length);
			out.write(data);
		} finally {
			out.close();
		}
		if (!part.renameTo(new File(box, name + ".msg"))) {
			throw new IOException("Cannot deliver to " + address);
		}
	}

	/**
	 * Waits for the oldest message in this phone's inbox and takes it out.
	 */
	public Message receive() throws IOException {
		while (!closed) {
			String[] names = inbox.list();
			if (names != null) {
				Arrays.sort(names);
				for (int i = 0; i < names.length; i++) {
					if (names[i].endsWith(".msg")) {
						File file = new File(inbox, names[i]);
						DataInputStream in = new DataInputStream(new FileInputStream(file));
						Binary message = new Binary();
						try {
							message.address = "sms://" + in.readUTF();
							message.data = new byte[in.readInt()];
							in.readFully(message.data);
						} finally {
							in.close();
						}
						file.delete();
						return message;
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		throw new InterruptedIOException("closed");
	}

	public void close() {
		closed = true;
	}

	/**
	 * The phone leaves the network when it is switched off.
	 */
	private static void deleteOnExit(final File folder) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				delete(folder);
			}
		});
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	private static final class Binary implements BinaryMessage {
		private String address;
		private byte[] data;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
