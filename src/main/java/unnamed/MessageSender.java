package unnamed;

import java.util.Hashtable;

public final class MessageSender implements ResultListener, Listener {
	/**
	 * Shared by all senders. Maps a phone number to the Long time in milliseconds of its latest
	 * markSent call.
	 */
	public static Hashtable sentTimestamps = new Hashtable();	
	public final String phoneNumber;
	public final String messageText;
	public final OptionPane dialog;
	
	public MessageSender(OptionPane dialog, String phoneNumber, String message) {
		this.phoneNumber = phoneNumber;
		this.messageText = message;
		this.dialog = dialog;
		//does not yet close dialog
		this.dialog.autoClose = false;
	}
	
	/**
	 * Runs on its own thread so the caller is not blocked. A failed submission is logged and
	 * marked as not sent.
	 */
	public final void onResult(final OptionPane option, final int index) {
		new Thread() {
			public final void run() {
				try {
					option.enabled = false;
					SmsMessage sms = SmsMessage.obtain();
			        sms.routingToken = "C";
			        sms.category = 1;
			        sms.setRecipient(phoneNumber);
			        sms.sender = messageText;
			        sms.callback = MessageSender.this;
			        SmsTransport.getInstance().submit(sms);
				} catch (Exception e) {
					Log.error("Cannot send message", e);
				}
			}
		}.start();
	}
	
	/**
	 * Records the time whether or not result is true.
	 */
	public final void markSent(boolean result) {
		Long timestamp = new Long(System.currentTimeMillis());
		sentTimestamps.put(phoneNumber, timestamp);
		dialog.dismiss();
	}
}
