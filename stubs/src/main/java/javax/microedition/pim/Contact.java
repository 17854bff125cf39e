/*
 * Stand-in for the JSR-75 PIM API (stubs/, not the MIDlet): the members this project calls.
 */
package javax.microedition.pim;

public interface Contact {

	int BIRTHDAY = 1;

	int EMAIL = 2;

	int FORMATTED_NAME = 3;

	int NAME = 4;

	int NAME_FAMILY = 0;

	int NAME_GIVEN = 1;

	int TEL = 5;

	int ATTR_HOME = 1;

	int ATTR_MOBILE = 2;

	int ATTR_PREFERRED = 4;

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	void addDate(int field, int attributes, long value);

	int countValues(int field);

	String getString(int field, int index);

	void commit() throws PIMException;
}
