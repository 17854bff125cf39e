/*
 * Integration tests of SMS chat between two to four emulated phones created with the same group
 * name, which reach one another by number. The static helpers drive a phone from a known screen
 * (openLobby from the main menu, invite from the lobby, chatMenu inside a room) and wait for each
 * screen before pressing keys, so presses are not taken by the previous screen. The tests cover an
 * accepted invitation and every action in the room, declines, busy replies and the invite log
 * across a restart, and invitations to oneself, to an unknown number and left unanswered.
 */
package mybuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The SMS chat, with phones that share one SMS network: invitations (accept, decline, busy, self,
 * unknown number, no answer), everything in the chat room, the invite log.
 */
public class SmsChatIT {
	/**
	 * Phones a test does not use stay null, and switchOff skips them.
	 */
	private Phone a, b, c, d;

	@After
	public void switchOff() {
		for (Phone phone : new Phone[] { a, b, c, d }) {
			if (phone != null) {
				phone.stop();
			}
		}
	}

	static void openLobby(Phone phone) {
		// Row 1 of the main menu is SMS chat; mode 0 is the lobby that invite expects.
		phone.menu(1);
		phone.waitFor("midlet.canvas.currentScreen.mode", "0");
	}

	/** From the lobby: right soft key, new chat, enter number, then the invite form. */
	static void invite(Phone phone, String number, String message) {
		phone.waitFor("midlet.canvas.currentScreen", "ChatModel");
		phone.press("SOFT2");
		phone.waitFor("midlet.canvas.currentScreen.items", "[New chat, Invite log, Main menu]");
		phone.press("SELECT");
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "[Enter number, Buddies]");
		phone.press("SELECT");
		// Each screen is awaited before typing, since text sent earlier would land in the previous
		// screen.
		phone.waitForScreen("TextBox title=Enter number");
		phone.text(0, number);
		phone.command("OK");
		phone.waitForScreen("Form title=SMS chat");
		// Field 1 of the invite form holds the message; the number entered before is already
		// there.
		phone.text(1, message);
		phone.command("Send");
	}

	/** Opens the chat room's right soft key menu and picks row. */
	static void chatMenu(Phone phone, String softKey, int row) {
		phone.waitFor("midlet.canvas.currentScreen", "ChatModel");
		// A soft key pressed while a notice covers the room would answer the notice instead of
		// opening the menu.
		phone.waitFor("unnamed.MainCanvas.alertPane", "null");
		phone.press(softKey);
		phone.waitFor("midlet.canvas.currentScreen", "SubMenu");
		// Rows are counted from the top by DOWN presses, so row 2 means two presses before SELECT.
		for (int i = 0; i < row; i++) {
			phone.press("DOWN");
		}
		phone.press("SELECT");
	}

	/** Ann walks right and Bob waves (holds 2); each phone sees the other's avatar do it. */
	static void walkAndWave(Phone ann, Phone bob) {
		ann.call("hold RIGHT");
		Phone.pause(600);
		ann.call("release RIGHT");
		Phone.pause(300);
		String moved = ann.get("unnamed.Avatar.instance.posX");
		// The walk must take Ann past posX 12; Bob's copy of her avatar then has to reach that
		// exact posX, so the move is sent to him and not only drawn on her phone.
		assertTrue(moved, Integer.parseInt(moved) > 12);
		bob.waitFor("unnamed.ChatModel.chatSession.getMember(Ann).posX", moved);

		bob.call("hold 2");
		Phone.pause(800);
		bob.call("release 2");
		// Holding 2 for 800 ms makes Bob wave, and Ann's copy of Bob must show actionState 1.
		ann.waitFor("unnamed.ChatModel.chatSession.getMember(Bob).actionState", "1");
	}

	private void chatting() throws Exception {
		a = Phone.fresh("sms", "A", "+85290000001").start().signUp("Ann");
		b = Phone.fresh("sms", "B", "+85290000002").start().signUp("Bob");
		openLobby(a);
		invite(a, b.number, "hi there");
		// The invitation reaches Bob as a notice with Ann's message and a last line marking it as
		// an invitation; SELECT accepts it.
		assertEquals("[Ann: hi there, (Chat invitation)]", b.waitFor("unnamed.MainCanvas.alertPane.lines", "Ann"));
		b.press("SELECT");
		b.waitFor("midlet.canvas.currentScreen.mode", "4");
		a.waitFor("midlet.canvas.currentScreen.mode", "4");
		a.waitFor("unnamed.MainCanvas.alertPane.lines", "Your buddy has joined");
		a.press("SELECT");
		// Bob stands at posX 87 both on his own phone and in Ann's session, so the position is
		// shared when he joins.
		assertEquals("87", b.get("unnamed.Avatar.instance.posX"));
		assertEquals("where Bob stands", "87", a.get("unnamed.ChatModel.chatSession.getMember(Bob).posX"));
	}

	@Test
	public void invitedBuddyJoinsAndEverythingInTheRoomReachesTheOtherPhone() throws Exception {
		chatting();
		assertTrue(a.get("unnamed.ChatModel.chatSession.getMember(Bob)").startsWith("Avatar"));
		assertTrue(b.get("unnamed.ChatModel.chatSession.getMember(Ann)").startsWith("Avatar"));

		walkAndWave(a, b);
		chatMenu(b, "SOFT1", 0);
		b.waitFor("midlet.canvas.currentScreen.screenState", "2");
		// Two steps right and select pick an emote; Ann's copy of Bob must then carry emoteId 3.
		b.press("RIGHT RIGHT SELECT");
		a.waitFor("unnamed.ChatModel.chatSession.getMember(Bob).emoteId", "3");

		chatMenu(a, "SOFT2", 0);
		a.waitForScreen("TextBox title=Message");
		a.text(0, "hello B");
		a.command("Send");
		b.waitFor("unnamed.ChatModel.chatSession.getMember(Ann).textLines", "[hello B]");

		chatMenu(b, "SOFT1", 1);
		b.waitForScreen("List title=Scenes");
		// Scene 2 chosen on Bob's phone makes Ann's phone load the background /mybuddy_bg_3.png.
		b.call("select 2");
		b.command("OK");
		a.waitFor("unnamed.ImageLoader.backgroundName", "/mybuddy_bg_3.png");

		chatMenu(a, "SOFT2", 1);
		a.waitForScreen("List title=Add buddy\nrow 0 * Bob");
		a.command("OK");
		b.waitFor("unnamed.MainCanvas.alertPane.lines", "Ann wants to add you");
		b.press("SELECT");
		a.waitFor("unnamed.MainCanvas.alertPane.lines", "Your buddy request");
		a.press("SELECT");
		a.waitFor("unnamed.BuddyList.buddies", "BuddyEntry");
		// Accepting the buddy request stores Bob on Ann's phone with his nickname and his number
		// as buddyId.
		assertEquals("Bob +85290000002", a.get("unnamed.BuddyList.buddies.0.nickname") + " "
				+ a.get("unnamed.BuddyList.buddies.0.buddyId"));

		chatMenu(b, "SOFT2", 2);
		a.waitFor("unnamed.MainCanvas.alertPane.lines", "Bob has left");
		// Leaving from Bob's menu sends a notice to Ann, and both phones end in mode 5.
		a.waitFor("midlet.canvas.currentScreen.mode", "5");
		b.waitFor("midlet.canvas.currentScreen.mode", "5");
	}

	@Test
	public void declinedBusyAndTheInviteLog() throws Exception {
		a = Phone.fresh("sms-log", "A", "+85290000001").start().signUp("Ann");
		b = Phone.fresh("sms-log", "B", "+85290000002").start().signUp("Bob");
		c = Phone.fresh("sms-log", "C", "+85290000003").start().signUp("Cy");
		d = Phone.fresh("sms-log", "D", "+85290000004").start().signUp("Dee");
		openLobby(a);
		invite(a, b.number, "hi");
		b.waitFor("unnamed.MainCanvas.alertPane.lines", "Ann: hi");
		// DOWN SELECT picks the notice's second answer; Ann then reads Declined. and drops back to
		// the lobby.
		b.press("DOWN SELECT");
		a.waitFor("unnamed.Avatar.instance.textLines", "[Declined.");
		a.waitFor("midlet.canvas.currentScreen.mode", "0");

		invite(a, b.number, "again");
		b.waitFor("unnamed.MainCanvas.alertPane.lines", "Ann: again");
		b.press("SELECT");
		b.waitFor("midlet.canvas.currentScreen.mode", "4");
		// Bob opens the message TextBox so that Cy's invitation arrives while a form screen, not
		// the canvas, is up.
		chatMenu(b, "SOFT2", 0);
		b.waitForScreen("TextBox title=Message");
		openLobby(c);
		// the notice covers B's text screen, then gives it back
		invite(c, b.number, "call 0");
		b.waitForScreen("text=Cy: call 0");
		b.waitForScreen("TextBox title=Message");
		b.command("Back");
		c.waitFor("midlet.canvas.currentScreen.mode", "0");
		// the notices that wait behind a question leave it up
		a.waitFor("unnamed.MainCanvas.alertPane.lines", "Your buddy has joined");
		a.press("SELECT");
		chatMenu(a, "SOFT2", 1);
		a.waitForScreen("List title=Add buddy");
		a.command("OK");
		b.waitFor("unnamed.MainCanvas.alertPane.lines", "Ann wants to add you");
		// Together with call 0, Cy invites ten times while Bob's question is open; each time Cy
		// reads that the buddy is busy and returns to the lobby.
		for (int i = 1; i < 10; i++) {
			invite(c, b.number, "call " + i);
			c.waitFor("unnamed.Avatar.instance.textLines", "[Your buddy is");
			c.waitFor("midlet.canvas.currentScreen.mode", "0");
		}
		assertTrue(b.get("unnamed.MainCanvas.alertPane.lines").contains("Ann wants to add you"));
		b.press("DOWN SELECT");
		openLobby(d);
		// Dee is refused as busy without Bob being asked, yet the invitation is logged first in
		// inviteLog.
		invite(d, b.number, "me too");
		d.waitFor("unnamed.Avatar.instance.textLines", "[Your buddy is");
		b.waitFor("unnamed.ChatModel.inviteLog.0", "Dee");
		assertEquals("busy, not asked", "4", b.get("midlet.canvas.currentScreen.mode"));

		chatMenu(b, "SOFT2", 2);
		b.waitFor("midlet.canvas.currentScreen.mode", "5");
		// The restart shows that the invite log is stored, not only held in memory.
		b.restart();
		openLobby(b);
		b.press("SOFT2");
		b.waitFor("midlet.canvas.currentScreen.items", "Invite log");
		b.press("DOWN SELECT");
		// The marker of the selected row is removed, so row text compares the same whichever row
		// is selected.
		String log = b.waitForScreen("List title=Invite log").replace(" * ", " ");
		assertTrue(log, log.contains("row 0 Dee\n+85290000004") && log.contains("row 9 Cy\n+85290000003")
				&& !log.contains("row 10"));
		b.call("select 9");
		b.command("Edit");
		// The Edit command on row 9 takes that row out, leaving Cy at row 8.
		log = b.waitForScreenWithout("row 9 ");
		assertTrue(log, log.contains("row 8 Cy"));
		b.call("select 0");
		b.command("SELECT");
		// Selecting a log row opens the invite form with that caller's number filled in.
		assertTrue(b.waitForScreen("Form title=SMS chat").contains("Phone number=+85290000004"));
	}

	@Test
	public void selfUnknownAndUnansweredInvitationsFail() throws Exception {
		a = Phone.fresh("sms-fail", "A", "+85290000001").start().signUp("Ann");
		c = Phone.fresh("sms-fail", "C", "+85290000003").start().signUp("Cy");
		openLobby(a);
		// An invitation to one's own number ends as Declined. and returns to the lobby.
		invite(a, a.number, "me");
		a.waitFor("unnamed.Avatar.instance.textLines", "[Declined.");
		a.waitFor("midlet.canvas.currentScreen.mode", "0");

		invite(a, "+85299999999", "nobody");
		a.waitFor("unnamed.MainCanvas.hasAlertPane()", "true");
		// drawn on the canvas; a failure that comes before the canvas is shown again gets a form
		if (a.get("unnamed.MainCanvas.alertPane.lines").equals("null")) {
			a.waitForScreen("Form title=\nitem 0 text=Sending failed.");
			a.command("OK");
			a.waitForScreen("Form title=SMS chat");
			a.command("Back");
		} else {
			a.waitFor("unnamed.MainCanvas.alertPane.lines", "[Sending failed.]");
			a.press("SELECT");
		}
		a.waitFor("midlet.canvas.currentScreen.mode", "0");

		// Taken before the invite, so the elapsed check covers the whole wait for an answer.
		long invited = System.currentTimeMillis();
		invite(a, c.number, "anyone?");
		c.waitFor("unnamed.MainCanvas.alertPane.lines", "Ann: anyone?");
		a.waitFor("get midlet.canvas.currentScreen.mode", "1", 5000);
		// The no-answer notice comes after a two-minute wait, hence the 135-second timeout on this
		// waitFor.
		a.waitFor("get unnamed.MainCanvas.alertPane.lines", "No answer from your", 135000);
		assertTrue("the full two minutes", System.currentTimeMillis() - invited >= 120000);
		a.waitFor("midlet.canvas.currentScreen.mode", "0");
	}
}
