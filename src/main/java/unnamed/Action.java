package unnamed;

/**
 * The Class Action.
 *
 */
public final class Action {
	/** The action id. */
	public int actionId;
	/** The type. */
	public int type;
	/** The sub type. */
	public int subType = -1;
	/** The timestamp. */
	public long timestamp;
	
	/**
	 * Instantiates a new action.
	 * 
	 * @param actionId the action id
	 * @param type the type
	 * @param timestamp the timestamp
	 */
	public Action(int actionId, int type, long timestamp) {
		this.actionId = actionId;
		this.type = type;
		this.timestamp = timestamp;
	}
	
	/**
	 * Instantiates a new action.
	 * 
	 * @param actionId the action id
	 * @param type the type
	 * @param timestamp the timestamp
	 * @param subType the sub type
	 */
	public Action(int actionId, int type, long timestamp, int subType) {
		this.actionId = actionId;
		this.type = type;
		this.timestamp = timestamp;
		this.subType = subType;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		// Type codes are 0 ACT, 1 ACT_LONG, 2 MOVEMENT and 3 EMOTION. subType is printed only for
		// MOVEMENT, and stays -1 if the four-argument constructor was not used.
		return	(type == 0 ? "ACT" :
			 (type == 1 ? "ACT_LONG" :
			 (type == 2 ? "MOVEMENT" :
			 (type == 3 ? "EMOTION" :
			  "UNKNOWN")))) + " " + actionId + " " + timestamp + (type == 2 ? (" " + subType) : "");
	}
}
