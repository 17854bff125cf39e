package unnamed;

/**
 * A view that shows one int value.
 */
public interface ValueView {
	/**
	 * Sets the value.
	 * 
	 * @param value the value
	 */
	void setValue(int value);
}
