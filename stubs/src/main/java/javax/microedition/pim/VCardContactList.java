/*
 * Stand-in for the phone's contacts store (stubs/, not the MIDlet): commit appends the contact as
 * a vCard to contacts.vcf in the folder that the system property phone.contacts names (default:
 * the phone's file system folder c/ under user.home's .microemulator/filesystem).
 */
package javax.microedition.pim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

final class VCardContactList implements ContactList {

	/** NAME holds family, given, other, prefix and suffix. */
	private static final int NAME_SIZE = 5;

	public Contact createContact() {
		return new VCardContact();
	}

	public void close() {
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
		private final StringBuffer card = new StringBuffer("BEGIN:VCARD\r\nVERSION:2.1\r\n");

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
			File file = file();
			file.getParentFile().mkdirs();
			try {
				Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				try {
					out.write(card.toString() + "END:VCARD\r\n");
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new PIMException("Cannot store contact: " + e.getMessage());
			}
		}
	}
}
