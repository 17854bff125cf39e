package unnamed;

/**
 * Told by SmsTransport whether a submitted message went out.
 */
public interface Listener {
	/**
	 * Mark sent.
	 * 
	 * @param sent true if the network took the message
	 */
	void markSent(boolean sent);
}
