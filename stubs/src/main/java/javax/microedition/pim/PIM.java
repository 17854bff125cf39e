/*
 * Stand-in for the JSR-75 PIM API (stubs/, not the MIDlet): one contact list, "Contacts", kept as
 * a vCard file (see VCardContactList).
 */
package javax.microedition.pim;

public class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	public static final int WRITE_ONLY = 2;

	public static final int READ_WRITE = 3;

	private static final String CONTACTS = "Contacts";

	public static PIM getInstance() {
		return new PIM();
	}

	public String[] listPIMLists(int pimListType) {
		return pimListType == CONTACT_LIST ? new String[] { CONTACTS } : new String[0];
	}

	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		if (pimListType != CONTACT_LIST || !CONTACTS.equals(name)) {
			throw new PIMException("No such list: " + name);
		}
		return new VCardContactList();
	}
}
