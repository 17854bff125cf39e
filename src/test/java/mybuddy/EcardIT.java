/*
 * Starts phones A and B in one group so that they share a network folder, but only A is driven; B
 * signs up and supplies the recipient's number. The @Before deletes the network's mms outbox, so
 * sent() can expect exactly one message, and each send is checked by reading envelope.txt,
 * message.txt and ecard.gif from it. The helpers open the card, walk its soft-key menu by counting
 * DOWN presses and pick a picture copied into A's pictures folder.
 */
package mybuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The e-card, rendered, written as a GIF and sent as an MMS through the MMS stand-in.
 */
public class EcardIT {
	private Phone a, b;
	private File outbox;

	@Before
	public void startPhones() throws Exception {
		a = Phone.fresh("ecard", "A", "+85290000001").start().signUp("Ann");
		b = Phone.fresh("ecard", "B", "+85290000002").start().signUp("Bob");
		// Both phones use the same network folder, so this is the outbox for the whole group.
		outbox = new File(a.network, "mms");
		Phone.delete(outbox);
	}

	@After
	public void switchOff() {
		a.stop();
		b.stop();
	}

	private void openEcard() {
		a.menu(2);
		a.waitFor("midlet.canvas.currentScreen", "EcardController");
		// The card takes keys only once backgroundView shows EcardPanel.
		a.waitFor("midlet.canvas.currentScreen.backgroundView", "EcardPanel");
	}

	/** Right soft key menu of the card: 0 message, 1 background, 2 preview, 3 send. */
	private void cardMenu(int row) {
		// SOFT2 opens the sub menu only while the canvas is current.
		a.waitForScreen("MainCanvas");
		a.press("SOFT2");
		a.waitFor("midlet.canvas.currentScreen", "SubMenu");
		for (int i = 0; i < row; i++) {
			a.press("DOWN");
		}
		a.press("SELECT");
	}

	private void pickPicture(String file) throws Exception {
		// Copies over any earlier copy, so a test can pick the same file again.
		Files.copy(new File(Phone.TARGET, "test-classes/mybuddy/" + file).toPath(),
				new File(a.picturesFolder(), file).toPath(), StandardCopyOption.REPLACE_EXISTING);
		cardMenu(1);
		a.waitFor("midlet.canvas.currentScreen.items", "[Scenes, Pictures]");
		// DOWN moves to Pictures, the second of the two items.
		a.press("DOWN SELECT");
		a.waitForScreen("List title=Pictures\nrow 0 * " + file);
		a.command("OK");
		// The three-argument waitFor takes a whole command, hence "get ", and it waits for up to
		// 30 seconds.
		a.waitFor("get unnamed.ImageLoader.backgroundName", "/c/mobile/picture/" + file, 30000);
	}

	private void sendTo(String number) {
		cardMenu(3);
		a.waitForScreen("Form title=Send e-card");
		a.text(0, number);
		a.command("OK");
	}

	private File sent() {
		File[] messages = outbox.listFiles();
		assertEquals(1, messages.length);
		return messages[0];
	}

	private static Set<Integer> colours(BufferedImage image) {
		Set<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Masking with 0xFFFFFF drops the alpha, so pixels compare as plain RGB.
				colours.add(image.getRGB(x, y) & 0xFFFFFF);
			}
		}
		return colours;
	}

	@Test
	public void cardWithMessageAndSceneIsSentAsAnMms() throws Exception {
		openEcard();
		a.press("DOWN");
		// DOWN on the card is expected to move animationFrame to 1.
		a.waitFor("midlet.canvas.currentScreen.animationFrame", "1");
		cardMenu(0);
		a.waitForScreen("TextBox title=Message");
		a.text(0, "Happy day!");
		a.command("OK");
		cardMenu(1);
		a.waitFor("midlet.canvas.currentScreen.items", "[Scenes, Pictures]");
		a.press("SELECT");
		a.waitForScreen("List title=Scenes\nrow 0 * Beach");
		// Row 4 is the fifth scene, whose background is mybuddy_bg_5.png.
		a.call("select 4");
		a.command("OK");
		a.waitFor("unnamed.ImageLoader.backgroundName", "/mybuddy_bg_5.png");
		cardMenu(2);
		// State 4 is the preview, and SOFT1 returns to state 0.
		a.waitFor("midlet.canvas.currentScreen.state", "4");
		a.press("SOFT1");
		a.waitFor("midlet.canvas.currentScreen.state", "0");

		sendTo(b.number);
		a.waitForScreen("ticker=Sent!");
		assertEquals("100", a.get("midlet.canvas.currentScreen.progressBar.value"));
		File mms = sent();
		String envelope = new String(Files.readAllBytes(new File(mms, "envelope.txt").toPath()), "UTF-8");
		assertEquals("To: mms://+85290000002\nSubject: 'Buddy Chat' e-card\nPart: ecard.gif image/gif <id1>\n"
				+ "Part: message.txt text/plain <id2>\n", envelope);
		assertEquals("Happy day!", new String(Files.readAllBytes(new File(mms, "message.txt").toPath()), "UTF-8"));
		BufferedImage gif = ImageIO.read(new File(mms, "ecard.gif"));
		// With 204 rows, the middle line splits the card into rows 0 to 101 and rows 102 to 203,
		// which the corner pixels below test.
		assertEquals(176 + "x" + 204, gif.getWidth() + "x" + gif.getHeight());
		// the fifth scene's sky and ground colours, over and under the middle line
		assertEquals(0xDDDDCC, gif.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xDDDDCC, gif.getRGB(175, 101) & 0xFFFFFF);
		assertEquals(0x99BBBB, gif.getRGB(0, 102) & 0xFFFFFF);
		assertEquals(0x99BBBB, gif.getRGB(175, 203) & 0xFFFFFF);
	}

	@Test
	public void pictureFromThePhoneIsTheSceneOfTheSentCard() throws Exception {
		openEcard();
		pickPicture("scene.png");
		sendTo(b.number);
		a.waitForScreen("ticker=Sent!");
		BufferedImage gif = ImageIO.read(new File(sent(), "ecard.gif"));
		Set<Integer> colours = colours(gif);
		assertTrue(colours.toString(), colours.contains(0xFF0000) && colours.contains(0x0000FF));
		assertEquals("the picture's black corner", 0, gif.getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	public void badNumberFailsABuddyFillsTheNumberAndCancelStopsSending() throws Exception {
		// A buddy is stored first so that the send form's Buddies command has a row to pick.
		a.menu(5);
		a.waitForScreen("List title=Buddies");
		a.command("Add");
		a.waitForScreen("Form title=Add buddy");
		a.text(0, "Bob");
		a.text(5, b.number);
		a.command("OK");
		a.waitForScreen("row 0 * Bob");
		a.command("Main menu");
		openEcard();
		// A number containing "*" fails, and the outbox stays absent or empty.
		sendTo("12*4");
		a.waitForScreen("ticker=Sending failed. The e-card could not be made.");
		assertTrue(!outbox.exists() || outbox.list().length == 0);
		a.command("Back");

		pickPicture("noise.png");
		cardMenu(3);
		a.waitForScreen("Form title=Send e-card");
		a.command("Buddies");
		a.waitForScreen("List title=Buddies\nrow 0 * Bob");
		// SELECT maps to List.SELECT_COMMAND in the driver, and it fills the form's number.
		a.command("SELECT");
		assertTrue(a.waitForScreen("Form title=Send e-card").contains("Phone number=+85290000002"));
		a.command("OK");
		// Cancel while the GIF is written, as a user sees the bar move
		for (int i = 0; i < 1000 && a.get("midlet.canvas.currentScreen.sendTask.frameWriter").equals("null"); i++) {
		}
		// The loop above polls up to 1000 times until the send task has a frameWriter, and
		// command! then waits up to 10 seconds for Cancel to show.
		a.call("command! Cancel");
		a.waitFor("midlet.canvas.currentScreen.state", "0");
		assertEquals("MainCanvas", a.waitForScreen("MainCanvas"));
		// The two-second wait gives a late write time to show in the outbox.
		Phone.pause(2000);
		assertTrue(!outbox.exists() || outbox.list().length == 0);
	}
}
