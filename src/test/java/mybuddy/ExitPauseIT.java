/*
 * Checks that SOFT1 on the main menu opens an OK and Cancel alert, that pause and resume leave the
 * Help list and the main menu in place, and that OK ends the process.
 */
package mybuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Exit asks first; the host's pause and resume bring back the screen that was shown.
 */
public class ExitPauseIT {
	private Phone phone;

	@After
	public void switchOff() {
		phone.stop();
	}

	@Test
	public void exitAsksFirstAndResumeShowsTheSameScreen() throws Exception {
		phone = Phone.fresh("exit", "A", "+85290000001").start().signUp("Ann");
		phone.press("SOFT1");
		phone.waitFor("unnamed.MainCanvas.alertPane.options", "[OK, Cancel]");
		phone.press("DOWN");
		// DOWN moves to Cancel.
		phone.press("SELECT");
		phone.waitFor("unnamed.MainCanvas.alertPane", "null");
		// exited returns false while the process is still running after 500 ms.
		assertFalse("Cancel keeps the app", phone.exited(500));

		phone.menu(6);
		phone.waitForScreen("List title=Help");
		phone.call("pause");
		phone.call("resume");
		assertTrue(phone.waitForScreen("List title=Help").startsWith("List"));
		phone.command("Back");
		phone.atMainMenu();
		phone.call("pause");
		phone.call("resume");
		assertEquals("MainCanvas", phone.waitForScreen("MainCanvas"));
		// The canvas must still take keys after resume.
		phone.press("DOWN");
		phone.waitFor("midlet.canvas.currentScreen.selectedIndex", "0");

		phone.press("SOFT1");
		phone.waitFor("unnamed.MainCanvas.alertPane.options", "[OK, Cancel]");
		phone.press("SELECT");
		// SELECT on OK must end the process within 10 seconds.
		assertTrue(phone.exited(10000));
	}
}
