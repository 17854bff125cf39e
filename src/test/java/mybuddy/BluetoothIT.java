/*
 * Drives emulated phones for Ann and Bob against one BlueCove emulated radio, which is started
 * once for the whole class. The first test hosts and joins by hand, then covers an emote, chat
 * text, a picture background, a declined buddy request, Ann leaving and a second chat. The second
 * test lets auto mode connect the pair. The third steps the auto-search interval, checks that it
 * survives a restart, and pauses and resumes a host search. Every phone that was started is
 * stopped after each test.
 */
package mybuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

/**
 * The Bluetooth chat, in the chat room, and pausing a search: the phones share BlueCove's
 * emulated radio (its EmuServer, on loopback).
 */
public class BluetoothIT {
	private static String radio;
	private Phone a, b;

	@BeforeClass
	public static void startRadio() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed so the emulator can bind
		// that port for its RMI registry, and the same number reaches each phone through the
		// property string.
		ServerSocket socket = new ServerSocket(0);
		radio = "-Dbluecove.emu.rmiRegistryPort=" + socket.getLocalPort();
		socket.close();
		EmuServer.main(new String[] { "--port", radio.substring(radio.indexOf('=') + 1) });
	}

	@After
	public void switchOff() {
		// A phone is still null if its test failed before creating it, and the interval test only
		// ever creates Ann.
		for (Phone phone : new Phone[] { a, b }) {
			if (phone != null) {
				phone.stop();
			}
		}
	}

	/** Main menu, Bluetooth chat: the Bluetooth menu (0 auto, 1 search interval, 2 advanced). */
	private static void bluetoothMenu(Phone phone) {
		phone.menu(0);
		// The second item's text goes on with the current interval, so only the fixed start of the
		// list is given.
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "[Auto, Auto search: ");
	}

	/** Ann and Bob, each on the Bluetooth menu, pick row. */
	private void bothChoose(String group, int row) throws Exception {
		a = Phone.fresh(group, "A", "+85290000001").start(radio).signUp("Ann");
		b = Phone.fresh(group, "B", "+85290000002").start(radio).signUp("Bob");
		for (Phone phone : new Phone[] { a, b }) {
			bluetoothMenu(phone);
			phone.choose(row);
		}
	}

	/**
	 * Both on the advanced menu: Ann hosts, and her search finds nobody for quietMillis; then Bob
	 * joins, and Ann opens his phone from her search list.
	 */
	private void hostAndJoin(long quietMillis) throws Exception {
		for (Phone phone : new Phone[] { a, b }) {
			phone.waitFor("midlet.canvas.currentScreen.menuItems", "[Host, Join]");
		}
		a.press("SELECT");
		a.waitFor("get midlet.canvas.currentScreen.mode", "2", 5000);
		// The list is checked every 500 ms for quietMillis, and no emulated device may appear
		// while Bob has not joined; with 0 the loop does not run.
		for (long end = System.currentTimeMillis() + quietMillis; System.currentTimeMillis() < end; Phone.pause(500)) {
			assertFalse("nobody to find yet", a.screen().contains("EmuDevice"));
		}
		b.press("DOWN SELECT");
		b.waitFor("midlet.canvas.currentScreen.mode", "2");
		// Bob's device gets up to a minute to show as the first row of Ann's list.
		a.waitFor("screen", "row 0 * EmuDevice", 60000);
		a.command("SELECT");
		// The tests take mode 4 on both sides to mean the chat is connected; the auto test waits
		// for the same mode.
		a.waitFor("midlet.canvas.currentScreen.mode", "4");
		b.waitFor("midlet.canvas.currentScreen.mode", "4");
	}

	@Test
	public void hostFindsTheJoiningPhoneAndTheRoomWorksOverTheLink() throws Exception {
		bothChoose("bt", 2);
		hostAndJoin(0);
		b.waitFor("unnamed.MainCanvas.alertPane.lines", "Your buddy has joined");
		b.press("SELECT");
		// Ann's session must hold an Avatar for Bob under his name.
		assertTrue(a.get("unnamed.ChatModel.chatSession.getMember(Bob)").startsWith("Avatar"));

		SmsChatIT.walkAndWave(a, b);
		SmsChatIT.chatMenu(b, "SOFT1", 0);
		b.waitFor("midlet.canvas.currentScreen.screenState", "2");
		b.press("DOWN SELECT");
		a.waitFor("unnamed.ChatModel.chatSession.getMember(Bob).emoteId", "6");

		SmsChatIT.chatMenu(b, "SOFT2", 0);
		b.waitForScreen("TextBox title=Message");
		b.text(0, "yo Ann");
		b.command("Send");
		a.waitFor("unnamed.ChatModel.chatSession.getMember(Bob).textLines", "[yo Ann]");

		for (Phone phone : new Phone[] { a, b }) {
			// The picture is copied to both phones because Bob's side is later checked for the
			// same path.
			Files.copy(new File(Phone.TARGET, "test-classes/mybuddy/scene.png").toPath(),
					new File(phone.picturesFolder(), "scene.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SmsChatIT.chatMenu(a, "SOFT1", 1);
		a.waitFor("midlet.canvas.currentScreen.items", "[Scenes, Pictures]");
		a.press("DOWN SELECT");
		a.waitForScreen("List title=Pictures\nrow 0 * scene.png");
		a.command("OK");
		b.waitFor("get unnamed.ImageLoader.backgroundName", "/c/mobile/picture/scene.png", 30000);

		SmsChatIT.chatMenu(b, "SOFT2", 1);
		b.waitForScreen("List title=Add buddy\nrow 0 * Ann");
		b.command("OK");
		a.waitFor("unnamed.MainCanvas.alertPane.lines", "Bob wants to add you");
		a.press("DOWN SELECT");
		b.waitFor("unnamed.MainCanvas.alertPane.lines", "Declined.");
		// Ann declined, so Bob's buddy list stays empty.
		assertEquals("[]", b.get("unnamed.BuddyList.buddies"));

		SmsChatIT.chatMenu(a, "SOFT2", 2);
		a.waitFor("unnamed.MainCanvas.alertPane.lines", "[Chat ended.]");
		b.waitFor("unnamed.MainCanvas.alertPane.lines", "Ann has left");
		b.waitFor("midlet.canvas.currentScreen.mode", "5");

		// Bob, told, sits on his ended screen and is no longer found; the next chat works
		for (Phone phone : new Phone[] { a, b }) {
			phone.waitFor("unnamed.MainCanvas.alertPane", "null");
			phone.press("SOFT2");
			bluetoothMenu(phone);
			phone.choose(2);
		}
		// This time Ann's search must find nothing for 20 s, which shows Bob is not found while he
		// sits on his ended screen; the link is then checked from Bob's side.
		hostAndJoin(20000);
		assertTrue(b.get("unnamed.ChatModel.chatSession.getMember(Ann)").startsWith("Avatar"));
	}

	@Test
	public void autoFindsAndConnectsByItself() throws Exception {
		bothChoose("bt-auto", 0);
		// Auto mode gets up to five minutes to find the other phone and connect.
		a.waitFor("get midlet.canvas.currentScreen.mode", "4", 300000);
		b.waitFor("midlet.canvas.currentScreen.mode", "4");
		assertTrue(b.get("unnamed.ChatModel.chatSession.getMember(Ann)").startsWith("Avatar"));
	}

	@Test
	public void searchIntervalStepsAndIsKeptCancelEndsAndResumeSearchesAgain() throws Exception {
		a = Phone.fresh("bt-interval", "A", "+85290000001").start(radio).signUp("Ann");
		bluetoothMenu(a);
		a.press("DOWN");
		String[] steps = { "Off", "5 minutes", "10 minutes", "20 minutes", "30 minutes", "60 minutes" };
		// RIGHT steps through the six intervals in order and then stays at 60 minutes; the LEFT
		// loop below walks back and stays at Off.
		for (int i = 1; i < steps.length; i++) {
			a.press("RIGHT");
			a.waitFor("midlet.canvas.currentScreen.menuItems", "Auto search: " + steps[i] + ",");
		}
		a.press("RIGHT");
		a.waitFor("midlet.canvas.currentScreen.menuItems", "Auto search: 60 minutes,");
		for (int i = steps.length - 2; i >= 0; i--) {
			a.press("LEFT");
			a.waitFor("midlet.canvas.currentScreen.menuItems", "Auto search: " + steps[i] + ",");
		}
		a.press("LEFT");
		a.waitFor("midlet.canvas.currentScreen.menuItems", "Auto search: Off,");
		// Two steps up from Off give 10 minutes, which must still be shown after the restart.
		a.press("RIGHT RIGHT");
		a.waitFor("midlet.canvas.currentScreen.menuItems", "Auto search: 10 minutes,");

		a.restart().atMainMenu();
		bluetoothMenu(a);
		assertTrue(a.get("midlet.canvas.currentScreen.menuItems").contains("Auto search: 10 minutes,"));
		a.choose(2);
		a.waitFor("midlet.canvas.currentScreen.menuItems", "[Host, Join]");
		a.press("SELECT");
		a.waitFor("unnamed.ChatModel.chatSession.mode.mode", "3");
		// Pausing clears the chat session; resuming must build a new one whose mode is 3 again.
		a.call("pause");
		a.waitFor("unnamed.ChatModel.chatSession", "null");
		a.call("resume");
		a.waitFor("unnamed.ChatModel.chatSession.mode.mode", "3");
		a.waitFor("midlet.canvas.currentScreen.mode", "2");

		a.press("SOFT1");
		a.atMainMenu();
		// Leaving the search with SOFT1 must leave no chat active.
		assertEquals("false", a.get("unnamed.ChatModel.chatActive"));
	}
}
