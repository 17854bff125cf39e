/*
 * Opens Help from main-menu row 6 and, for each of the nine topics, selects the row, opens its
 * Form with at least one item, goes Back and checks that the row is still marked selected with
 * "*".
 */
package mybuddy;

import org.junit.After;
import org.junit.Test;

/**
 * Help and about. Every topic opens its page, and Back returns to the topic's row.
 */
public class HelpIT {
	private Phone phone;

	@After
	public void switchOff() {
		phone.stop();
	}

	@Test
	public void everyTopicOpensItsPageAndReturnsToItsRow() throws Exception {
		phone = Phone.fresh("help", "A", "+85290000001").start().signUp("Ann");
		phone.menu(6);
		String[] topics = { "About", "Getting started", "My profile", "My avatar", "Buddies", "E-card", "SMS chat",
				"Bluetooth chat", "In the chat room" };
		// Waiting for row 8 ensures that the whole list is built before any row is selected.
		phone.waitForScreen("row 8 " + topics[8]);
		for (int i = 0; i < topics.length; i++) {
			phone.call("select " + i);
			phone.command("Open");
			phone.waitForScreen("Form title=" + topics[i] + "\nitem 0 ");
			phone.command("Back");
			phone.waitForScreen("row " + i + " * " + topics[i]);
		}
		phone.command("Back");
		phone.atMainMenu();
	}
}
