/*
 * Sends MMS messages one at a time on a single background thread. The first call to `getInstance`
 * creates the sender and starts its thread. `sendMessage` adds the message to a shared queue under
 * the queue's lock. When there is an original SMS, it is acquired and attached as the message's
 * target. The thread takes the head of the queue and sends it over a new connection. It removes
 * the message only after `send` returns, then releases the target, and polls once a second while
 * the queue is empty.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * The Class MmsSender.
 *
 */
public final class MmsSender {
	/** The instance. */
	private static MmsSender instance = null;
	
	/**
	 * Returns the single instance of the MmsSender class.
	 *
	 * @return single instance of MmsSender
	 * @throws Exception the exception
	 */
	public final static MmsSender getInstance() throws Exception {
		if (instance == null) {
			instance = new MmsSender();
			instance.startSender();
		}
		return instance;
	}
	
	/** The sender. */
	private Sender sender = null;
	
	/**
	 * Instantiates a new mms sender.
	 */
	private MmsSender() {
	}
	
	/**
	 * Start sender.
	 * 
	 * @throws Exception the exception
	 */
	private void startSender() throws Exception {
		System.out.println("create new MessageSender");
		sender = new Sender();
		Log.debug("MMS MsgSender started...");
		new Thread(sender).start();
	}
	
	/**
	 * Send message.
	 * 
	 * @param msg the msg
	 */
	public final void sendMessage(MmsMessage msg) {
		Log.debug("[MMSTransport] Submitting msg...");
		sender.enqueue(null, msg);
		Log.debug("[MMSTransport] Done submitting msg...");
	}

	/**
	 * Send message.
	 * 
	 * @param originalMsg the original msg
	 * @param mmsMessage the msg
	 */
	public final void sendMessage(SmsMessage originalMsg, MmsMessage mmsMessage) {
		Log.debug("[MMSTransport] Submitting msg...");
		sender.enqueue(originalMsg, mmsMessage);
		Log.debug("[MMSTransport] Done submitting msg...");
	}
	
	/**
	 * The Class Sender.
	 *
	 */
	private final class Sender implements Runnable {
		private Vector queue = new Vector();
		
		/** The sender thread. */
		private volatile Thread senderThread = null;
		
		/**
		 * Enqueue.
		 * 
		 * @param originalMsg the original msg
		 * @param mmsMessage the msg
		 */
		public final void enqueue(SmsMessage originalMsg, MmsMessage mmsMessage) {
			synchronized (queue) {
				// Acquiring here pairs with the release in `run`, which happens after the message
				// has been sent.
				if (originalMsg != null) originalMsg.acquire();
				mmsMessage.setTarget(originalMsg);
				queue.addElement(mmsMessage);
				queue.notify();
			}
		}
		
		/**
		 * Send.
		 * 
		 * @param _msg the _msg
		 * @throws IOException 
		 */
		private void send(MmsMessage _msg) throws IOException {
			Log.debug("Start sending MMS Message....");
			String address = _msg.address;
			SmsMessage target;
			if ((target = _msg.target) != null) {
				target.filePath = null;
				try {
					// The binary part holds the target's routing token as UTF, then its category
					// as an int, then whatever `target.write` emits. If this fails, it is logged
					// and the MMS is still sent without the part.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeUTF(target.routingToken);
					dos.writeInt(target.category);
					target.write(dos);
					dos.flush();
					dos.close();
					byte[] binaryData = baos.toByteArray();
					_msg.addBinaryPart(binaryData, 0, binaryData.length, null);
				} catch (Exception e) {
					Log.error("Cannot add protocol message to mms..", e);
				}
			}

			MessageConnection messageConnection = null;
			try {
				System.out.println("address: " + address);
				messageConnection = (MessageConnection)Connector.open(address);
				MultipartMessage mms = (MultipartMessage)messageConnection.newMessage("multipart");

				mms.setAddress(address);
				MessagePart[] parts = _msg.getParts();
				for (int i = 0; i < parts.length; ++i) {
					mms.addMessagePart(parts[i]);
				}

				mms.setSubject(_msg.subject);

				Log.debug("Sending MMS...");

				// The listener hears true only after `send` returns, and false for any exception
				// while opening, building or sending. The connection is closed in every case.
				messageConnection.send(mms);
				_msg.notifyListener(true);
				Log.debug("MMS sent...");
			} catch (Exception ex) {
				_msg.notifyListener(false);
				Log.error("MMS Sending error", ex);
				ex.printStackTrace();
			} finally {
				if (messageConnection != null) {
					try {
						messageConnection.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		public final void run() {
			senderThread = Thread.currentThread();

			// process queued outgoing messages
			while (senderThread != null) {
				// The size is checked without the lock. This thread is the only one that removes
				// elements, so the head is still present once the lock is taken.
				if (queue.size() > 0) {
					synchronized (queue) {
						MmsMessage msg = (MmsMessage)queue.elementAt(0);
						try {
							Log.debug("Sending MMS msg...");
							// The lock is held for the whole send, so `enqueue` callers block
							// until it finishes. If `send` throws, the message stays at the head
							// and is tried again on the next pass.
							send(msg);
							
							queue.removeElementAt(0);
							SmsMessage target = msg.target;
							if (target != null) {
								target.release();
							}

							Log.debug("Done sending MMS msg...");
						} catch (Exception ex) {
							Log.error("MMS Sending error [" + msg.address + "]", ex);
						}
					}
				}
				// The thread sleeps only when the queue is empty, so a backlog of messages is sent
				// without pauses.
				if (queue.isEmpty()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
				}

			}
		}
	}
}
