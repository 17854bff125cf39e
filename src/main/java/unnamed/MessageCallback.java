package unnamed;

/**
 * The Interface MessageCallback.
 *
 */
public interface MessageCallback {
	/**
	 * On send result.
	 * 
	 * @param mms the mms
	 * @param success the success
	 * @param errorMessage the error message
	 */
	void onSendResult(MmsMessage mms, boolean success, String errorMessage);
}
