/*
 * Stand-in for the JSR-75 PIM API (stubs/, not the MIDlet).
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String reason) {
		super(reason);
	}
}
