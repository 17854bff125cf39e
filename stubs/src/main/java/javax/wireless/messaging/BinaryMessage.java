/*
 * Stand-in for the JSR-120 API (stubs/, not the MIDlet): the members this project calls.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

	byte[] getPayloadData();

	void setPayloadData(byte[] data);
}
