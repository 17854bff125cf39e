/*
 * Holds one buddy's names, birth date and id; getDisplayName picks the nickname, then the last
 * name, then the first name, and isSameBuddy compares two entries by id alone.
 */
package unnamed;

import java.util.Date;

public final class BuddyEntry {

  public String nickname;
  public String firstName;
  public String lastName;
  public Date birthDate;
  public String buddyId;

  public BuddyEntry() {
    nickname = "";
    firstName = "";
    lastName = "";
    birthDate = new Date();
    buddyId = "";
  }

  public BuddyEntry(String nickname, String firstName,
      String lastName, Date birthDate, String buddyId) {
    this.nickname = nickname;
    this.firstName = firstName;
    this.lastName = lastName;
    this.birthDate = birthDate;
    this.buddyId = buddyId;
  }

  /**
   * Function getDisplayName
   *
   * @return String
   */
  public final String getDisplayName() {
    // 優先使用自訂的暱稱
    if (nickname != null && nickname.length() > 0) {
      return nickname;
    }
    else if (lastName != null && lastName.length() > 0) {
      return lastName;
    }
    else if (firstName != null && firstName.length() > 0) {
      return firstName;
    }
    else {
      // Reached when all three names are null or empty.
      return null;
    }
  }

  /**
   * Function isSameBuddy
   *
   * @param a BuddyEntry
   * @param b BuddyEntry
   * @return boolean
   */
  public static final boolean isSameBuddy(BuddyEntry a,
      BuddyEntry b) {
    // Only the ids are compared; a null entry or a null buddyId in a throws NullPointerException.
    if (a.buddyId.equals(b.buddyId)) {
      return true;
    }

    return false;
  }

}
