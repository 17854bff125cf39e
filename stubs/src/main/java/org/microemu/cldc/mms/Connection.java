/*
 * Stand-in for the MMS network (stubs/, not the MIDlet): MicroEmulator's Connector opens
 * "mms://" URLs with this class. send keeps each message in its own folder under the folder
 * that the system property phone.mms names (default: "mms" in the phone network's folder):
 * envelope.txt holds the address, the subject and one "Part:" line a part (file name, content
 * type, content id), and each part is a file named by its content location, else its content id.
 * A number that no phone on the network has is refused.
 */
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.sms.PhoneNetwork;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private static int sequence = 0;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new Multipart();
	}

	public void send(Message msg) throws IOException {
		MultipartMessage mms = (MultipartMessage) msg;
		String number = PhoneNetwork.knownNumber(mms.getAddress());
		File folder;
		synchronized (Connection.class) {
			folder = new File(outbox(), System.currentTimeMillis() + "-" + (1000 + sequence++) + "-" + number);
		}
		folder.mkdirs();
		StringBuffer envelope = new StringBuffer();
		envelope.append("To: ").append(mms.getAddress()).append('\n');
		envelope.append("Subject: ").append(mms.getSubject()).append('\n');
		MessagePart[] parts = mms.getMessageParts();
		for (int i = 0; i < parts.length; i++) {
			String name = parts[i].getContentLocation();
			if (name == null) {
				name = parts[i].getContentID().replace('<', ' ').replace('>', ' ').trim();
			}
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			try {
				out.write(parts[i].getContent());
			} finally {
				out.close();
			}
			envelope.append("Part: ").append(name).append(' ').append(parts[i].getMIMEType()).append(' ')
					.append(parts[i].getContentID()).append('\n');
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, "envelope.txt")), "UTF-8");
		try {
			writer.write(envelope.toString());
		} finally {
			writer.close();
		}
	}

	private static File outbox() {
		return new File(System.getProperty("phone.mms", new File(PhoneNetwork.root(), "mms").getPath()));
	}

	public Message receive() throws IOException {
		throw new IOException("This phone only sends MMS");
	}

	public void close() {
	}

	private static final class Multipart implements MultipartMessage {
		private String address;
		private String subject;
		private final Vector parts = new Vector();

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void addMessagePart(MessagePart part) {
			parts.addElement(part);
		}

		public MessagePart[] getMessageParts() {
			MessagePart[] result = new MessagePart[parts.size()];
			parts.copyInto(result);
			return result;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}
	}
}
