/*
 * Stand-in for the JSR-75 PIM API (stubs/, not the MIDlet): the members this project calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {

	Contact createContact();

	void removeContact(Contact contact) throws PIMException;
}
