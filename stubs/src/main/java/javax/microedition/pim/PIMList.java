/*
 * Stand-in for the JSR-75 PIM API (stubs/, not the MIDlet): the members this project calls.
 */
package javax.microedition.pim;

public interface PIMList {

	void close() throws PIMException;

	java.util.Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int stringArraySize(int stringArrayField);
}
