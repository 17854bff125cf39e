package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import mybuddy.MainMIDlet;

/**
 * The texts of the current language, read from one UTF-8 resource a language: /lang_en.txt,
 * /lang_tc.txt and /lang_sc.txt. A file is plain lines in blocks: "[strings]" holds "index=text"
 * lines, "[scenes]" the ten scene names, "[about]" the about page, and each "[help]" block one
 * help page. Line 0 of a page is its title.
 * <p>
 * languageIndex: 0 English, 1 Traditional Chinese, 2 Traditional Chinese for region TW, 3
 * Simplified Chinese, 4 the phone's language (MainMIDlet.defaultLang).
 */
public final class Localization {

	public static int languageIndex = 0;

	private static final String[] files = { "en", "tc", "tc", "sc" };

	private static String[] strings;
	private static String[] sceneNames;
	private static String[] aboutInfo;
	private static Vector helpSections;

	/**
	 * Holds the lock load() holds, so a table being read for the old language is not kept.
	 */
	public static final synchronized void setLanguage(int index) {
		languageIndex = index;
		strings = null;
	}

	public static final int getLanguage() {
		return languageIndex;
	}

	public static final String getString(int index) {
		String[] table = load();
		if (index < 0 || index >= table.length || table[index] == null) {
			return "";
		}
		return table[index];
	}

	public static final String[] getSceneNames() {
		load();
		return sceneNames;
	}

	/**
	 * Row 0 is the about page, then one row a help page.
	 */
	public static final String[] getHelpTitles() {
		load();
		String[] titles = new String[getHelpSectionCount()];
		titles[0] = aboutInfo[0];
		for (int i = 1; i < titles.length; i++) {
			titles[i] = getHelpSection(i)[0];
		}
		return titles;
	}

	/**
	 * Counts the about page as section 0.
	 */
	public static final int getHelpSectionCount() {
		load();
		return helpSections.size() + 1;
	}

	/**
	 * Section 1 is the first help page.
	 */
	public static final String[] getHelpSection(int section) {
		load();
		return (String[]) helpSections.elementAt(section - 1);
	}

	public static final String[] getAboutInfo() {
		load();
		return aboutInfo;
	}

	/**
	 * The strings table, read again after setLanguage; a caller keeps the returned table, as
	 * another thread may change the language meanwhile.
	 */
	private static synchronized String[] load() {
		if (strings != null) {
			return strings;
		}
		int language = languageIndex == 4 ? MainMIDlet.defaultLang : languageIndex;
		if (language < 0 || language >= files.length) {
			language = 0;
		}
		String[] table = new String[128];
		Vector help = new Vector();
		Vector block = null;
		String blockName = "";
		try {
			InputStream in = Localization.class.getResourceAsStream("/lang_" + files[language] + ".txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			String line;
			while ((line = readLine(reader)) != null) {
				if (line.startsWith("[") && line.endsWith("]")) {
					endBlock(blockName, block, help);
					blockName = line;
					block = new Vector();
				} else if (blockName.equals("[strings]")) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						table[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
					}
				} else if (block != null && line.length() > 0) {
					block.addElement(line);
				}
			}
			endBlock(blockName, block, help);
			reader.close();
		} catch (IOException e) {
			Log.error("Cannot read texts", e);
		}
		helpSections = help;
		strings = table;
		return table;
	}

	private static void endBlock(String name, Vector block, Vector help) {
		if (block == null) {
			return;
		}
		String[] lines = new String[block.size()];
		block.copyInto(lines);
		if (name.equals("[scenes]")) {
			sceneNames = lines;
		} else if (name.equals("[about]")) {
			aboutInfo = lines;
		} else if (name.equals("[help]")) {
			help.addElement(lines);
		}
	}

	/**
	 * One line without its end, or null at the end of the stream.
	 */
	private static String readLine(InputStreamReader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		if (c == -1 && sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}
}
