package mybuddy;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * My avatar. The face grid and the hair, top and bottom tabs work with the keys; OK keeps
 * the choice after a restart, Back restores the old one.
 */
public class AvatarIT {
	private Phone phone;

	@After
	public void switchOff() {
		phone.stop();
	}

	private void openAvatar() {
		phone.menu(3);
		phone.waitFor("midlet.canvas.currentScreen", "SettingsForm");
		phone.waitFor("midlet.canvas.currentScreen.avatarView", "AvatarPanel");
	}

	private void press(String keys) {
		phone.waitFor("midlet.canvas.currentScreen.busy", "false");
		phone.press(keys);
	}

	@Test
	public void chosenAvatarIsKeptAndBackRestoresTheOldOne() throws Exception {
		phone = Phone.fresh("avatar", "A", "+85290000001").start().signUp("Ann");
		openAvatar();
		press("DOWN RIGHT");
		press("SELECT");
		phone.waitFor("midlet.canvas.currentScreen.tab", "1");
		press("DOWN");
		press("RIGHT");
		phone.waitFor("midlet.canvas.currentScreen.tab", "2");
		press("DOWN");
		press("DOWN");
		press("RIGHT");
		phone.waitFor("midlet.canvas.currentScreen.tab", "3");
		press("UP");
		press("SOFT2");
		phone.atMainMenu();
		// hair, face, top, bottom
		assertEquals("Avatar[1 3 2 4 (0,0)]", phone.get("unnamed.Avatar.instance"));

		phone.restart().atMainMenu();
		assertEquals("Avatar[1 3 2 4 (0,0)]", phone.get("unnamed.Avatar.instance"));

		openAvatar();
		press("LEFT UP");
		phone.waitFor("midlet.canvas.currentScreen.avatar.faceItem", "0");
		press("SOFT1");
		phone.atMainMenu();
		assertEquals("Avatar[1 3 2 4 (0,0)]", phone.get("unnamed.Avatar.instance"));
	}
}
