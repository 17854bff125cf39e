package unnamed;

/**
 * Receives the progress of a long task, in percent.
 */
public interface Item {
	/**
	 * Sets progress.
	 * 
	 * @param progress the progress, 0 to 100
	 */
	void setProgress(int progress);
}
