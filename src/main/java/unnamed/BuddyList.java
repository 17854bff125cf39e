/*
 * Keeps an in-memory list of BuddyEntry objects, stored as one record named "BuddyList" in the
 * MIDlet's storage and mirrored to the phone's contacts. reset() must run first: it creates the
 * list and fills it through load(), and every other method assumes the list exists. Each change
 * rewrites the whole record through save(); add and set also update contacts on a background
 * thread, while remove changes only storage. getBuddiesForToday filters the list by birthday month
 * and day.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import mybuddy.MainMIDlet;

public final class BuddyList {

    private static Vector buddies;
    /**
     * Built on the first getBuddiesForToday call and never rebuilt; add, remove, set and reset
     * leave it as it is.
     */
    private static Vector todayBuddies = null;



    public static final void reset() {
        buddies = new Vector();
        // load appends to the list, so the fresh Vector above keeps a second reset from doubling
        // the entries.
        load();
    }

    /**
     * Compares month and day only, so a buddy born on this calendar day of any year is included;
     * entries without a birth date are skipped.
     */
    public static final Vector getBuddiesForToday() {
        if (todayBuddies == null) {
            todayBuddies = new Vector();

            Date today = new Date();
            int todayMonth = DateUtil.getMonth(today);
            int todayDate = DateUtil.getDay(today);

            for (Enumeration e = buddies.elements(); e.hasMoreElements();) {
                BuddyEntry buddy = (BuddyEntry) e.nextElement();
                Date birthday = buddy.birthDate;
                if (birthday != null) {
                    int month = DateUtil.getMonth(birthday);
                    int date = DateUtil.getDay(birthday);
                    if (month == todayMonth && date == todayDate) {
                        todayBuddies.addElement(buddy);
                    }
                }
            }
        }
        return todayBuddies;
    }

    public static final Vector getBuddies() { return buddies; }

    /**
     * Caps the list at 50 entries; add itself does not check this, so callers must.
     */
    public static final boolean isFull() { return buddies.size() >= 50; }

    /**
     * The entry is saved before its contact is written; the catch covers only starting the thread,
     * and PIM failures are logged by the thread itself.
     */
    public static final void add(BuddyEntry buddy) {
        buddies.addElement(buddy);
        save();

        try {
            addToPim(null, buddy);
        } catch (Exception ex) {
            Log.error("Error in writing changes to PIM", ex);
        }
    }

    /**
     * Only the stored record changes; a contact written for the entry stays in the PIM.
     */
    public static final void remove(int i) {
        buddies.removeElementAt(i);
        save();
    }

    /**
     * The edited buddy's contact replaces the one written for the entry it replaces.
     */
    public static final void set(int i, BuddyEntry buddy) {
        // The old entry is kept so its contact, found by its buddyId, can be removed before the
        // new one is added.
        BuddyEntry old = (BuddyEntry) buddies.elementAt(i);
        buddies.setElementAt(buddy, i);
        save();

        try {
            addToPim(old, buddy);
        } catch (Exception ex) {
            Log.error("Error in writing changes to PIM", ex);
        }
    }


    /**
     * Record layout: an int count, then per entry nickname, first name, last name and phone as UTF,
     * plus the birth date as a long time. Any negative time means no date. trim() turns save()'s " "
     * placeholder back into "". On a read error, entries read so far are kept.
     */
    private static void load() {
        Log.debug("BuddyList: load...");
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        // A null result means no record exists yet, which the else branch handles.
        byte[] bytes = MainMIDlet.getInstance().storage.getBytes("BuddyList");
        try {
            if (bytes != null) {
                bais = new ByteArrayInputStream(bytes);
                dis = new DataInputStream(bais);

                int size = dis.readInt();
                for (int i = 0; i < size; i++) {
                    String nickname = dis.readUTF().trim();
                    String firstName = dis.readUTF().trim();
                    String lastName = dis.readUTF().trim();
                    String phone = dis.readUTF().trim();
                    long birthTime = dis.readLong();

                    Date birthDate = null;
                    // toTime writes -1 for a missing date, which this check turns back into null.
                    if (birthTime >= 0) {
                        birthDate = new Date(birthTime);
                    }

                    // The fourth string, written from buddyId, is passed as the phone argument.
                    BuddyEntry buddy = new BuddyEntry(nickname, firstName, lastName, birthDate, phone);
                    buddies.addElement(buddy);
                }
            } else {
                save(); // initialize the stored record
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void save() {
        Log.debug("BuddyList: save...");
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int size = buddies.size();
            dos.writeInt(size);
            BuddyEntry buddy;
            for (int i = 0; i < size; i++) {
                buddy = (BuddyEntry)buddies.elementAt(i);
                // orSpace writes a single space for a null or empty string, so a null field comes
                // back from load as "" rather than null.
                dos.writeUTF(orSpace(buddy.nickname));
                dos.writeUTF(orSpace(buddy.firstName));
                dos.writeUTF(orSpace(buddy.lastName));
                dos.writeUTF(orSpace(buddy.buddyId));
                dos.writeLong(toTime(buddy.birthDate));
            }

            byte[] bytes = baos.toByteArray();
            dos.close();
            baos.close();
            MainMIDlet.getInstance().storage.putRecord("BuddyList", (byte) 0, bytes);
      } catch (Exception e) {
          Log.error("BuddyList.save()", e);
          e.printStackTrace();
      }
    }

    /**
     * Runs on its own thread so PIM access does not block the caller. It uses the first contact
     * list, first removes the contact of oldBuddy (by phone number) when one is given, and errors,
     * including an empty list array, are only logged.
     */
    private static void addToPim(final BuddyEntry oldBuddy, final BuddyEntry newBuddy) {
        Thread worker = new Thread() {
            private final BuddyEntry buddy = newBuddy;

            public void run() {
                try {
                    String[] lists = ContactCatalog.listContactLists();
                    if (oldBuddy != null) {
                        ContactCatalog.removeContact(lists[0], oldBuddy.buddyId);
                    }

                    String firstName = buddy.firstName;
                    String lastName = buddy.lastName;
                    if (firstName == null) firstName = "";
                    if (lastName == null) lastName = "";
                    // Example: a buddy with a null first name and an empty last name is written
                    // with its nickname as the last name, so the contact still has a name.
                    if (firstName.length() + lastName.length() == 0) {
                        lastName = buddy.nickname;
                    }



                    ContactCatalog.addContact(lists[0], firstName, lastName, buddy.buddyId, null, buddy.birthDate);
                } catch (Exception ex) {
                    Log.error("Error in adding contact to PIM", ex);
                }
            }
        };
        worker.start();
    }

    private static String orSpace(String str) {
        return str == null || str.length() == 0 ? " ": str;
    }
    private static long toTime(Date date) { return date == null ? -1: date.getTime(); }

}
