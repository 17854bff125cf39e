package unnamed;

/**
 * The Interface MessageHandler.
 *
 */
public interface MessageHandler {
	/**
	 * Handle message.
	 * 
	 * @param msg the msg
	 */
	void onMessage(SmsMessage msg);
}
