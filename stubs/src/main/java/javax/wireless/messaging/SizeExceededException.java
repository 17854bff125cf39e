/*
 * Stand-in for the JSR-205 API (stubs/, not the MIDlet): thrown when a message grows too large.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {

	public SizeExceededException(String reason) {
		super(reason);
	}
}
