/*
 * Drives a fresh emulated phone through its buddies list with Phone's text commands, checking the
 * screen descriptions and the contacts.vcf file the app writes under the phone's home. Each test
 * creates its own Phone and assigns it to the shared field, which switchOff then stops. The first
 * test restarts the same home to check that buddies persist and that a birthday on today's month
 * and day raises an alert that leads to the e-card screen.
 */
package mybuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

/**
 * Buddies (add, edit, remove, refusals, the limit of 50, kept after a restart, written to
 * the contacts) and the birthday reminder, matched on month and day.
 */
public class BuddiesIT {
	private Phone phone;

	@After
	public void switchOff() {
		phone.stop();
	}

	/**
	 * Gives a yyyy-MM-dd string yearsAgo years back, moved daysFromNow days: (30, 0) has today's
	 * month and day, so it matches the reminder, and (20, 1) has tomorrow's, so it does not.
	 */
	private static String birthday(int yearsAgo, int daysFromNow) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -yearsAgo);
		c.add(Calendar.DAY_OF_MONTH, daysFromNow);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * Needs the Buddies list on screen and returns without waiting, so callers wait for the screen
	 * that results; item 0 is the nickname, item 5 the number and item 4 the date.
	 */
	private void add(String nickname, String number, String birthday) {
		phone.waitForScreen("List title=Buddies");
		phone.command("Add");
		phone.waitForScreen("Form title=Add buddy");
		phone.text(0, nickname);
		phone.text(5, number);
		if (birthday != null) {
			// The date goes through call, so an ERROR answer fails the test.
			phone.call("date 4 " + birthday);
		}
		phone.command("OK");
	}

	@Test
	public void buddiesAreKeptWrittenToContactsAndABirthdayOffersAnEcard() throws Exception {
		phone = Phone.fresh("buddies", "A", "+85290000001").start().signUp("Ann");
		phone.menu(5);
		phone.waitForScreen("row 0 * (empty)");
		add("Bo", "+85290000002", birthday(30, 0));
		phone.waitForScreen("row 0 * Bo");
		// An empty number is refused with a ticker, and Back returns to the list.
		add("Cy", "", null);
		phone.waitForScreen("ticker=Please enter a phone number.");
		phone.command("Back");
		add("Di", "+85290000004", birthday(20, 1));
		phone.waitForScreen("row 1 Di");
		// The Edit form opens on the selected row, so Bo must be selected first.
		phone.call("select 0");
		phone.command("Edit");
		phone.waitForScreen("Nickname=Bo");
		phone.text(0, "Bob");
		phone.text(1, "Mei");
		phone.text(2, "Lee");
		phone.command("OK");
		phone.waitForScreen("row 0 * Bob");
		// The list's Cancel command, with Di selected, takes Di off the list, as the check below
		// shows.
		phone.call("select 1");
		phone.command("Cancel");
		String list = phone.waitForScreen("row 0 * Bob");
		assertTrue(list, list.contains("row 0 * Bob") && !list.contains("Di"));
		phone.command("Main menu");
		phone.atMainMenu();

		String contacts = new String(Files.readAllBytes(new File(phone.home, ".microemulator/filesystem/c/contacts.vcf").toPath()), "UTF-8");
		// the edit replaced Bo's contact; Di, with no first or last name, has the nickname as family name
		String bobsNumber = "TEL;CELL:+85290000002";
		// The index check holds only if Bob's number appears exactly once, so the edit replaced
		// the contact rather than adding a second one.
		assertTrue(contacts, !contacts.contains("N:Bo;;;;") && contacts.contains("N:Lee;Mei;;;") && contacts.contains("N:Di;;;;")
				&& contacts.indexOf(bobsNumber) >= 0 && contacts.indexOf(bobsNumber) == contacts.lastIndexOf(bobsNumber));

		// restart keeps the home, so only what the app stored survives.
		phone.restart();
		phone.waitFor("unnamed.MainCanvas.alertPane.lines", "Bob's");
		phone.press("SELECT");
		phone.waitFor("midlet.canvas.currentScreen", "EcardController");
		assertEquals("+85290000002", phone.get("midlet.canvas.currentScreen.recipient"));
		phone.waitFor("unnamed.MainCanvas.alertPane", "null");
		phone.press("SOFT1");
		phone.atMainMenu();
		// Di's birthday is tomorrow, so no alert may show.
		assertEquals("Di's birthday is tomorrow", "null", phone.get("unnamed.MainCanvas.alertPane"));
		phone.menu(5);
		list = phone.waitForScreen("List title=Buddies");
		// The absence of row 1 shows that Di's removal was stored.
		assertTrue(list, list.contains("row 0 * Bob") && !list.contains("row 1"));
	}

	@Test
	public void theListIsFullAtFifty() throws Exception {
		phone = Phone.fresh("buddies-full", "A", "+85290000001").start().signUp("Ann");
		phone.menu(5);
		phone.waitForScreen("List title=Buddies");
		for (int i = 0; i < 50; i++) {
			// Waiting for each new row ensures that the next Add starts from the list.
			add("B" + i, "5550" + i, null);
			phone.waitForScreen("row " + i + " ");
		}
		// The 51st Add is refused, and the list stays on screen.
		phone.command("Add");
		assertTrue(phone.waitForScreen("ticker=Your buddy list is full.").startsWith("List title=Buddies"));
	}
}
