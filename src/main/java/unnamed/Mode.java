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
	public ActionSender screen = null;
	public ActionSender defaultScreen;
	
	/**
	 * Sets the screen.
	 * 
	 * @param session the new screen
	 */
	public final void setScreen(ActionSender session) {
		// Both fields point to the same session after this call.
		screen = session;
		defaultScreen = session;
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
			this.updateMode3(msg);
			return;
		} else if (this.mode == 1) {
			this.updateMode1(msg);
		}
	}
	
	/**
	 * Update mode1.
	 * 
	 * @param msg the msg
	 * @throws Exception the exception
	 */
	public abstract void updateMode1(SmsMessage msg) throws Exception;
	
	/**
	 * Update mode3.
	 * 
	 * @param msg the msg
	 * @throws Exception the exception
	 */
	public abstract void updateMode3(SmsMessage msg) throws Exception;
	
	/**
	 * Enter.
	 * 
	 * @throws Exception the exception
	 */
	public abstract void enter() throws Exception;
	
	public abstract void exit() throws Exception;
}
