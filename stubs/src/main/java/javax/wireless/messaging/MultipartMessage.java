/*
 * Stand-in for the JSR-205 API (stubs/, not the MIDlet): the members this project calls.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

	void addMessagePart(MessagePart part) throws SizeExceededException;

	MessagePart[] getMessageParts();

	String getSubject();

	void setSubject(String subject);
}
