/*
 * Stand-in for the JSR-120 API (stubs/, not the MIDlet): the members this project calls.
 */
package javax.wireless.messaging;

public interface Message {

	String getAddress();

	void setAddress(String address);
}
