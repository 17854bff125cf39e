/*
 * Saves and restores the avatar's four clothing item numbers and its profile in the storage record
 * named MyProfile, using Java data streams. The two methods must keep the same field order: hair,
 * face, shirt and bottom as ints; user name, first name and last name as UTF strings; birth day,
 * month and year as ints; then the phone number as a UTF string. Exceptions in either method are
 * printed and swallowed, so callers never see a failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import mybuddy.MainMIDlet;

public final class AvatarStore {
	public static final void loadProfile(Avatar avatar) {
		// load profile data
		System.out.println("AvatarDAO: load...");
		ByteArrayInputStream bIn = null;
		DataInputStream dIn = null;
		byte[] b = MainMIDlet.getInstance().storage.getBytes("MyProfile");
		try {
			if (b != null) {
				bIn = new ByteArrayInputStream(b);
				dIn = new DataInputStream(bIn);
				// Every field is read before setProfile is called, so a truncated record throws
				// here and leaves the avatar unchanged.
				int hair = dIn.readInt();
				int face = dIn.readInt();
				int shirt = dIn.readInt();
				int bottom = dIn.readInt();
				String name = dIn.readUTF();
				String firstName = dIn.readUTF();
				String lastName = dIn.readUTF();
				int day = dIn.readInt();
				int month = dIn.readInt();
				int year = dIn.readInt();
				String phoneNumber = dIn.readUTF();
				avatar.setProfile(name, firstName, lastName, DateUtil.makeDate(year, month, day), phoneNumber);
				avatar.hairItem= hair;
				avatar.faceItem = face;
				avatar.shirtItem = shirt;
				avatar.bottomItem = bottom;
			} else {
				// With no record yet, the avatar gets empty strings and the current time as its
				// birth date, and this default is written back so the next load finds a record.
				avatar.setProfile("", "", "", new Date(), "");
				saveProfile(avatar); // initialize
			}
			System.out.println("AvatarDAO: loaded...");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dIn != null) {
					dIn.close();
				}
				if (bIn != null) {
					bIn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}		
	}
	
	public static final void saveProfile(Avatar avatar) {
		// store profile data
		System.out.println("AvatarDAO: save...");
		try {
			// first prepare byte[]
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(bOut);
			dOut.writeInt(avatar.hairItem);
			dOut.writeInt(avatar.faceItem);
			dOut.writeInt(avatar.shirtItem);
			dOut.writeInt(avatar.bottomItem);
			dOut.writeUTF(avatar.getUserName());
			dOut.writeUTF(avatar.getFirstName());
			dOut.writeUTF(avatar.getLastName());
			Date date = avatar.getBirthDate();
			dOut.writeInt(DateUtil.getDay(date));		
			dOut.writeInt(DateUtil.getMonth(date));		
			dOut.writeInt(DateUtil.getYear(date));		
			dOut.writeUTF(avatar.getPhoneNumber());
			// After the phone number, 1024 zero bytes are appended to the record; loadProfile
			// stops reading before them.
			byte[] serCont = new byte[1024];
			dOut.write(serCont, 0, serCont.length);
			byte[] b = bOut.toByteArray();
			dOut.close();
			bOut.close();
			// store record
			MainMIDlet.getInstance().storage.putRecord("MyProfile", (byte)0, b);
			System.out.println("AvatarDAO: saved...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
