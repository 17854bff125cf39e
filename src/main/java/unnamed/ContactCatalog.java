package unnamed;

import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Static helpers over JSR 75 contact lists. Failures are logged, not thrown.
 */
public final class ContactCatalog
{
	
	/**
	 * Returns the names of all contact lists
	 */
	public final static String[] listContactLists()
	{
		String[] str = null;
		try
		{
			final PIM pim = PIM.getInstance();
			str = pim.listPIMLists(PIM.CONTACT_LIST);
		}
		catch (Exception e)
		{
			Log.error("Connact get contact list catalog", e);
		}
		// Returns null if the PIM lists cannot be read.
		return str;
	}

	/**
	 * Adds a contact with name, phone number, e-mail and birthday to the given contact list
	 */
	public final static void addContact(final String which, final String first, final String last, final String phone, final String email, final Date date)
	{
		// get the list to use
		ContactList cataloqueList = null;
		try
		{
			// Opened write-only, which is enough to create and commit a contact.
			cataloqueList = (ContactList) javax.microedition.pim.PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY,
					which);
			
			// create new contact
			final Contact cataloqueEntry = cataloqueList.createContact();
			
			// Null names become empty strings, so the formatted name never contains "null".
			final String fst = first == null ? "" : first;
			final String lst = last == null ? "" : last;
			// NAME is preferred and FORMATTED_NAME is the fallback. If neither field is supported,
			// no name is stored.
			if(cataloqueList.isSupportedField(Contact.NAME)) 
	        { 
	            // Contact has NAME field. 
	            final String[] name = new String[cataloqueList.stringArraySize ( Contact.NAME ) ]; 
	             
	            // set the given and family names
	            if ( cataloqueList.isSupportedArrayElement ( Contact.NAME, Contact.NAME_GIVEN ) ){ 
	                // The array is sized by the list, and unsupported elements stay null.
	                name[Contact.NAME_GIVEN] = fst; 
	            } 
	            if ( cataloqueList.isSupportedArrayElement ( Contact.NAME, Contact.NAME_FAMILY ) ){ 
	    			name[Contact.NAME_FAMILY] = lst;
	            } 
	             
	            // add name 
	            cataloqueEntry.addStringArray ( Contact.NAME, 0, name ); 	          
	        } 
			
	        else if ( cataloqueList.isSupportedField(Contact.FORMATTED_NAME) ) 
	        { 
	            // Contact has FORMATTED_NAME field. Populate it.	           	     
	            cataloqueEntry.addString ( Contact.FORMATTED_NAME, 0, fst + " " + lst  ); 
	        } 
			
			if(cataloqueList.isSupportedField(Contact.TEL) && phone != null) {
				
				cataloqueEntry.addString(Contact.TEL, Contact.ATTR_MOBILE, phone);
			}
			if(cataloqueList.isSupportedField(Contact.BIRTHDAY) && date != null) {
				
				final long millis = date.getTime();
				cataloqueEntry.addDate(Contact.BIRTHDAY, 0, millis);
			}
			if(cataloqueList.isSupportedField(Contact.EMAIL) && email != null) {
				
				cataloqueEntry.addString(Contact.EMAIL, Contact.ATTR_HOME | Contact.ATTR_PREFERRED, email);
			}
			
			// commit new contact to list
			cataloqueEntry.commit();
		}
		catch (Exception e)
		{
			// Nothing is committed on failure, but the list is still closed in finally.
			Log.error("Cannot add contact to catalog", e);
		}
		finally
		{
			try
			{
				// close list
				if (cataloqueList != null)
					cataloqueList.close();
			}
			catch (PIMException e1)
			{
				// do nothing
			}
		}
	}

	/**
	 * Removes the contacts with the given phone number from the given contact list
	 */
	public final static void removeContact(final String which, final String phone)
	{
		ContactList cataloqueList = null;
		try
		{
			cataloqueList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, which);
			for (Enumeration items = cataloqueList.items(); items.hasMoreElements();)
			{
				final Contact cataloqueEntry = (Contact) items.nextElement();
				if (cataloqueEntry.countValues(Contact.TEL) > 0 && cataloqueEntry.getString(Contact.TEL, 0).equals(phone))
				{
					cataloqueList.removeContact(cataloqueEntry);
				}
			}
		}
		catch (Exception e)
		{
			Log.error("Cannot remove contact from catalog", e);
		}
		finally
		{
			try
			{
				if (cataloqueList != null)
					cataloqueList.close();
			}
			catch (PIMException e1)
			{
				// do nothing
			}
		}
	}
}
