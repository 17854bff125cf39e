/*
 * One test walks a fresh phone through its first start: OK without a name keeps the profile form
 * with a ticker, saving with a name and number opens the main menu, Exit asks before the MIDlet
 * ends, and a second start with the same group and name goes straight to the main menu.
 */
package mybuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Start. A first start leads to the profile form, which only saving leaves; later starts
 * go straight to the main menu.
 */
public class StartIT {
	private Phone phone;

	@After
	public void switchOff() {
		phone.stop();
	}

	@Test
	public void firstStartAsksForTheProfileThenTheMenuComesStraightAway() throws Exception {
		phone = Phone.fresh("start", "A", "+85290000001").start();
		String form = phone.waitForScreen("ticker=Please fill in your profile.");
		assertTrue(form, form.startsWith("Form title=My profile"));
		assertFalse("no way back from the first profile form", form.contains("command Back"));

		phone.command("OK");
		assertTrue(phone.waitForScreen("ticker=Please enter a name.").startsWith("Form title=My profile"));

		phone.text(0, "Ann");
		// Field 0 holds the name and field 5 the phone number.
		phone.text(5, "+85290000001");
		phone.command("OK");
		phone.waitForScreen("MainCanvas");
		assertEquals("[Bluetooth chat, SMS chat, Send e-card, My avatar, My profile, Buddies, Help]",
				phone.waitFor("midlet.canvas.currentScreen.menuItems", "Help"));
		assertEquals("Exit", phone.get("midlet.canvas.currentScreen.leftCommand"));
		assertEquals("Settings", phone.get("midlet.canvas.currentScreen.rightCommand"));

		phone.press("SOFT1");
		phone.waitFor("unnamed.MainCanvas.alertPane.lines", "Exit the application?");
		phone.press("SELECT");
		// Exit waits for the MIDlet to end, for up to ten seconds.
		assertTrue("the MIDlet ends", phone.exited(10000));

		// Built with new Phone rather than Phone.fresh, so the profile saved above is found and no
		// form appears.
		phone = new Phone("start", "A", "+85290000001").start();
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "Help");
		assertEquals("MainCanvas", phone.screen());
	}
}
