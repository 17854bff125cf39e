/*
 * Stand-in for the phone's contacts store (stubs/, not the MIDlet): commit appends the contact as
 * a vCard to contacts.vcf in the folder that the system property phone.contacts names (default:
 * the phone's file system folder c/ under user.home's .microemulator/filesystem); items reads the
 * vCards back and removeContact writes the file again without one.
 */
package javax.microedition.pim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

final class VCardContactList implements ContactList {

	/** NAME holds family, given, other, prefix and suffix. */
	private static final int NAME_SIZE = 5;

	private static final String END = "END:VCARD\r\n";

	public Contact createContact() {
		return new VCardContact();
	}

	/**
	 * Does nothing, so the list stays usable; in JSR-75, calls on a closed list throw
	 * PIMException.
	 */
	public void close() {
	}

	public Enumeration items() throws PIMException {
		Vector items = new Vector();
		String[] cards = read().split(END);
		for (int i = 0; i < cards.length; i++) {
			if (cards[i].length() > 0) {
				items.addElement(new VCardContact(cards[i]));
			}
		}
		return items.elements();
	}

	public void removeContact(Contact contact) throws PIMException {
		String card = ((VCardContact) contact).card + END;
		String cards = read();
		int at = cards.indexOf(card);
		if (at < 0) {
			throw new PIMException("Not in the list");
		}
		write(cards.substring(0, at) + cards.substring(at + card.length()), false);
	}

	private static String read() throws PIMException {
		try {
			return file().exists() ? new String(Files.readAllBytes(file().toPath()), "UTF-8") : "";
		} catch (IOException e) {
			throw new PIMException("Cannot read contacts: " + e.getMessage());
		}
	}

	private static void write(String cards, boolean append) throws PIMException {
		File file = file();
		file.getParentFile().mkdirs();
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			try {
				out.write(cards);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PIMException("Cannot store contact: " + e.getMessage());
		}
	}

	public boolean isSupportedField(int field) {
		return field == Contact.NAME || field == Contact.TEL || field == Contact.BIRTHDAY || field == Contact.EMAIL;
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		return stringArrayField == Contact.NAME && arrayElement >= 0 && arrayElement < NAME_SIZE;
	}

	public int stringArraySize(int stringArrayField) {
		return stringArrayField == Contact.NAME ? NAME_SIZE : 0;
	}

	static File file() {
		String folder = System.getProperty("phone.contacts",
				System.getProperty("user.home") + "/.microemulator/filesystem/c");
		return new File(folder, "contacts.vcf");
	}

	private static final class VCardContact implements Contact {
		private final StringBuffer card;

		VCardContact() {
			this("BEGIN:VCARD\r\nVERSION:2.1\r\n");
		}

		VCardContact(String card) {
			this.card = new StringBuffer(card);
		}

		/** The card's lines of the field, each from its value on. */
		private Vector values(int field) {
			String name = field == TEL ? "TEL" : field == EMAIL ? "EMAIL" : field == BIRTHDAY ? "BDAY" : field == NAME ? "N" : "FN";
			Vector values = new Vector();
			String[] lines = card.toString().split("\r\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith(name + ":") || lines[i].startsWith(name + ";")) {
					values.addElement(lines[i].substring(lines[i].indexOf(':') + 1));
				}
			}
			return values;
		}

		public int countValues(int field) {
			return values(field).size();
		}

		public String getString(int field, int index) {
			return (String) values(field).elementAt(index);
		}

		public void addString(int field, int attributes, String value) {
			String name = field == TEL ? "TEL" : field == EMAIL ? "EMAIL" : "FN";
			if ((attributes & ATTR_MOBILE) != 0) {
				name += ";CELL";
			}
			if ((attributes & ATTR_HOME) != 0) {
				name += ";HOME";
			}
			if ((attributes & ATTR_PREFERRED) != 0) {
				name += ";PREF";
			}
			card.append(name).append(':').append(value).append("\r\n");
		}

		public void addStringArray(int field, int attributes, String[] value) {
			// The field argument is ignored and every array becomes an N line, just as addDate
			// always writes BDAY.
			card.append("N:");
			for (int i = 0; i < value.length; i++) {
				card.append(i > 0 ? ";" : "").append(value[i] == null ? "" : value[i]);
			}
			card.append("\r\n");
		}

		public void addDate(int field, int attributes, long value) {
			card.append("BDAY:").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(value))).append("\r\n");
		}

		public void commit() throws PIMException {
			// Appends on each call, so committing one contact twice stores two cards; a JSR-75
			// commit saves the item once.
			write(card + END, true);
		}
	}
}
