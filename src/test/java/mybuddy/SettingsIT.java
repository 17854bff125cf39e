/*
 * Integration tests of the settings menu, each driving one emulated phone through Phone and
 * reading MIDlet state by property paths. The first test switches the language, turns sound and
 * vibration off, checks translated labels on several screens, then restarts twice to see the
 * choices kept. The other two start from a rewritten JAD under a zh JVM locale and check which
 * language index the phone default resolves to. switchOff stops whichever phone the test left in
 * the field.
 */
package mybuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * Settings. The language changes every label at once; sound, vibration and language are
 * kept after a restart. The phone's locale and the region pick the texts of "phone default".
 */
public class SettingsIT {
	private Phone phone;

	@After
	public void switchOff() {
		phone.stop();
	}

	private String menuItems() {
		return phone.get("midlet.canvas.currentScreen.menuItems");
	}

	@Test
	public void languageChangesEveryLabelAndSettingsAreKept() throws Exception {
		phone = Phone.fresh("settings", "A", "+85290000001").start().signUp("Ann");
		phone.press("SOFT2");
		// The right soft key on the main menu opens the settings list, which is English on this
		// freshly signed-up phone.
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "[Language, Sound: on, Vibration: on]");
		phone.choose(0);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "Phone default");
		// Row 1 picks Traditional Chinese; the list's own rows and the back command change at
		// once, before any Back.
		phone.choose(1);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "手機預設");
		assertEquals("返回", phone.get("midlet.canvas.currentScreen.leftCommand"));
		// In Simplified Chinese each language row keeps its own script, and only the phone-default
		// row is translated.
		phone.choose(2);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "[English, 繁體中文, 简体中文, 手机默认]");
		phone.press("SOFT1");
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "[语言, 声音：开, 振动：开]");
		// Rows 1 and 2 toggle sound and vibration, and the row label changes in place.
		phone.choose(1);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "声音：关");
		phone.choose(2);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "[语言, 声音：关, 振动：关]");
		phone.press("SOFT1");
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "[蓝牙聊天, 短信聊天, 送电子贺卡, 我的角色, 我的资料, 好友, 帮助]");
		assertEquals("设置", phone.get("midlet.canvas.currentScreen.rightCommand"));
		// My profile and Help are opened to check labels on screens outside the canvas menus.
		phone.menu(4);
		assertTrue(phone.waitForScreen("Form title=我的资料").contains("command 确定"));
		phone.command("返回");
		phone.menu(6);
		assertTrue(phone.waitForScreen("List title=帮助").contains("row 0 * 关于"));
		phone.command("返回");

		phone.restart().atMainMenu();
		// Row 2 (Simplified Chinese) is stored as languageIndex 3, one past its row, because index
		// 2 belongs to the TW Traditional texts (see the last test).
		assertEquals("false false 3", phone.get("midlet.soundOn") + " " + phone.get("midlet.vibraOn") + " "
				+ phone.get("unnamed.Localization.languageIndex"));
		assertTrue(menuItems().startsWith("[蓝牙聊天"));

		phone.press("SOFT2");
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "语言");
		phone.choose(0);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "手机默认");
		phone.choose(3);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "Phone default");
		phone.press("SOFT1");
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "Language");
		phone.press("SOFT1");
		phone.restart().atMainMenu();
		// The phone-default row 3 is stored as 4, and after the restart it gives the English menu.
		assertEquals("4", phone.get("unnamed.Localization.languageIndex"));
		assertTrue(menuItems().startsWith("[Bluetooth chat"));
	}

	/** A phone with a Chinese locale, started from a JAD whose region line is region. */
	private void startInChinese(String group, String region) throws Exception {
		phone = Phone.fresh(group, "A", "+85290000001");
		// The JAD copy sits in another folder, so its jar URL is made absolute, or the relative
		// name would no longer find the jar.
		String jad = new String(Files.readAllBytes(phone.jad.toPath()), "UTF-8");
		phone.jad = new File(phone.home.getParentFile(), group + ".jad");
		phone.jad.getParentFile().mkdirs();
		Files.write(phone.jad.toPath(), jad.replace("region: HK\n", region)
				.replace("MIDlet-Jar-URL: mybuddy.jar", "MIDlet-Jar-URL: " + new File(Phone.TARGET, "mybuddy.jar").toURI())
				.getBytes("UTF-8"));
		phone.start("-Duser.language=zh");
		// Without a saved profile the first screen is the profile form, whose title shows the
		// Traditional Chinese texts.
		phone.waitForScreen("Form title=我的資料");
	}

	@Test
	public void aJadWithoutRegionStartsInTraditionalChinese() throws Exception {
		startInChinese("settings-none", "");
		assertEquals("1", phone.get("midlet.defaultLang"));
	}

	@Test
	public void phoneDefaultFollowsTheLocaleAndRegionTwHasItsOwnIndex() throws Exception {
		startInChinese("settings-tw", "region: TW\n");
		assertEquals("2", phone.get("midlet.defaultLang"));
		phone.signUp("Ann");
		phone.press("SOFT2");
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "語言");
		phone.choose(0);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "手機預設");
		// With region TW, Simplified then Traditional is chosen; the Traditional row stores 2, not
		// 1.
		phone.choose(2);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "手机默认");
		phone.choose(1);
		phone.waitFor("midlet.canvas.currentScreen.menuItems", "手機預設");
		assertEquals("2", phone.get("unnamed.Localization.languageIndex"));
	}
}
