/*
 * The @Before signs up a fresh phone, so each test starts at the main menu with a stored profile.
 * Each test then restarts the same home, so the form shows only what was stored.
 */
package mybuddy;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * My profile, kept in the record store; a profile without a phone number is refused.
 */
public class ProfileIT {
	private Phone phone;

	@Before
	public void startPhone() throws Exception {
		phone = Phone.fresh("profile", "A", "+85290000001").start().signUp("Ann");
	}

	@After
	public void switchOff() {
		phone.stop();
	}

	@Test
	public void savedProfileIsShownAgainAfterRestart() throws Exception {
		phone.menu(4);
		phone.waitForScreen("Form title=My profile");
		phone.text(1, "Lee");
		// Item 4 is the DateField; its description uses Date's text, so the check below looks for
		// "May 01" and "1990" separately.
		phone.call("date 4 1990-05-01");
		phone.command("OK");
		phone.atMainMenu();

		phone.restart().menu(4);
		String form = phone.waitForScreen("Form title=My profile");
		assertTrue(form, form.contains("Nickname=Ann") && form.contains("First name=Lee")
				&& form.contains("May 01") && form.contains("1990") && form.contains("Phone number=+85290000001"));
	}

	@Test
	public void profileWithoutPhoneIsRefusedAndNothingStored() throws Exception {
		phone.menu(4);
		phone.waitForScreen("Form title=My profile");
		phone.text(1, "Lee");
		// Clearing the number must make the save fail and keep the form.
		phone.text(5, "");
		phone.command("OK");
		assertTrue(phone.waitForScreen("ticker=Please enter a phone number.").startsWith("Form title=My profile"));

		phone.restart().menu(4);
		String form = phone.waitForScreen("Form title=My profile");
		// The empty first name shows that Lee, entered before the refusal, was never stored.
		assertTrue(form, form.contains("First name=\n") && form.contains("Phone number=+85290000001"));
	}
}
