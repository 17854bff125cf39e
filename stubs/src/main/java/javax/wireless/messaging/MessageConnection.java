/*
 * Stand-in for the JSR-120/205 API (stubs/, not the MIDlet): the members this project calls.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String BINARY_MESSAGE = "binary";

	String MULTIPART_MESSAGE = "multipart";

	Message newMessage(String type);

	void send(Message msg) throws IOException, InterruptedIOException;

	Message receive() throws IOException, InterruptedIOException;
}
