package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

/**
 * Sends and receives protocol messages as binary SMS on port 11001 (JSR-120). The payload is the
 * routing token, the category, then the message. Each message that arrives goes to the handler
 * registered for its routing token, else to the handler registered with a null token.
 */
public final class SmsTransport implements Runnable {
	static final int PORT = 11001;

	private static SmsTransport instance;

	private final Hashtable handlers = new Hashtable();
	private MessageHandler defaultHandler;

	/**
	 * The first call starts listening.
	 */
	public static final synchronized SmsTransport getInstance() {
		if (instance == null) {
			instance = new SmsTransport();
			new Thread(instance).start();
		}
		return instance;
	}

	public final void register(MessageHandler handler, String token) {
		if (token == null) {
			defaultHandler = handler;
		} else {
			handlers.put(token, handler);
		}
	}

	public final void unregister(String token) {
		handlers.remove(token);
	}

	/**
	 * Sends msg to its recipient, an "sms://number:port" address, and tells its callback the
	 * outcome. Throws when the network refuses the message.
	 */
	public final void submit(SmsMessage msg) throws IOException {
		MessageConnection conn = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(msg.routingToken);
			out.writeInt(msg.category);
			msg.write(out);
			out.flush();
			conn = (MessageConnection) Connector.open(msg.recipient);
			BinaryMessage sms = (BinaryMessage) conn.newMessage(MessageConnection.BINARY_MESSAGE);
			sms.setPayloadData(bytes.toByteArray());
			conn.send(sms);
		} catch (IOException e) {
			markSent(msg, false);
			throw e;
		} catch (RuntimeException e) {
			markSent(msg, false);
			throw e;
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		markSent(msg, true);
	}

	private void markSent(SmsMessage msg, boolean sent) {
		if (msg.callback != null) {
			msg.callback.markSent(sent);
		}
	}

	public final void run() {
		MessageConnection server;
		try {
			server = (MessageConnection) Connector.open("sms://:" + PORT);
		} catch (Exception e) {
			Log.error("Cannot listen for SMS", e);
			return;
		}
		while (true) {
			try {
				Message received = server.receive();
				if (received instanceof BinaryMessage) {
					deliver(received.getAddress(), ((BinaryMessage) received).getPayloadData());
				}
			} catch (Exception e) {
				Log.error("Cannot receive SMS", e);
			}
		}
	}

	/**
	 * from is the sender's address, "sms://number" with or without a port.
	 */
	private void deliver(String from, byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		String token = in.readUTF();
		int category = in.readInt();
		SmsMessage msg = SmsMessage.read(in);
		msg.routingToken = token;
		msg.category = category;
		String number = from.substring("sms://".length());
		if (number.indexOf(':') >= 0) {
			number = number.substring(0, number.indexOf(':'));
		}
		msg.sender = "sms://" + number + ":" + PORT;
		MessageHandler handler = (MessageHandler) handlers.get(token);
		if (handler == null) {
			handler = defaultHandler;
		}
		try {
			if (handler != null) {
				handler.onMessage(msg);
			}
		} finally {
			msg.release();
		}
	}
}
