package unnamed;

/**
 * The Class Mode.
 *
 */
public abstract class Mode {
	/**
	 * dispatch acts only on 3 and 1; any other value makes it a no-op.
	 */
	public int mode = 0;
	public ActionSender session = null;
	public ActionSender defaultSession;
	
	/**
	 * Sets the session.
	 * 
	 * @param session the new session
	 */
	public final void setSession(ActionSender session) {
		// Both fields point to the same session after this call.
		this.session = session;
		defaultSession = session;
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return the name
	 * @throws Exception the exception
	 */
	public abstract String getName() throws Exception;
	
	/**
	 * Process.
	 * 
	 * @param msg the msg
	 * @throws Exception the exception
	 */
	public abstract void process(SmsMessage msg) throws Exception;
	
	/**
	 * Dispatch.
	 * 
	 * @param msg the msg
	 * @throws Exception the exception
	 */
	public void dispatch(SmsMessage msg) throws Exception {
		Log.debug("Mode = " + this.mode);
		
		// Mode 3 is tested before mode 1 and returns at once.
		if (this.mode == 3) {
			this.broadcast(msg);
			return;
		} else if (this.mode == 1) {
			this.sendToPeer(msg);
		}
	}
	
	/**
	 * Sends msg to the one peer of mode 1.
	 * 
	 * @param msg the msg
	 * @throws Exception the exception
	 */
	public abstract void sendToPeer(SmsMessage msg) throws Exception;
	
	/**
	 * Sends msg to every member, as mode 3 does.
	 * 
	 * @param msg the msg
	 * @throws Exception the exception
	 */
	public abstract void broadcast(SmsMessage msg) throws Exception;
	
	/**
	 * Enter.
	 * 
	 * @throws Exception the exception
	 */
	public abstract void enter() throws Exception;
	
	public abstract void exit() throws Exception;
}
