package mybuddy;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a phone, started the way phone.sh starts it (MicroEmulator with the JAD, the
 * phone's jars and the stubs jar), in its own process driven by PhoneDriver. Each phone keeps
 * its folders under target/it-phones/GROUP/NAME; the phones of a GROUP share an SMS network.
 */
public final class Phone {
	static final File TARGET = new File("target").getAbsoluteFile();

	final String name;
	final String number;
	final File home;
	final File network;
	/** The JAD the phone starts from. */
	File jad = new File(TARGET, "mybuddy.jad");
	private Process process;
	private PrintWriter commands;
	private Writer log;
	/** The answer once the phone's process has ended. */
	static final String EXITED = "EXITED";

	private BlockingQueue<String> answers;

	Phone(String group, String name, String number) {
		this.name = name;
		this.number = number;
		this.network = new File(TARGET, "it-phones/" + group + "/network");
		this.home = new File(TARGET, "it-phones/" + group + "/" + name);
	}

	/** A phone with nothing stored yet. */
	static Phone fresh(String group, String name, String number) {
		Phone phone = new Phone(group, name, number);
		delete(phone.home);
		return phone;
	}

	File picturesFolder() {
		return new File(home, ".microemulator/filesystem/c/mobile/picture");
	}

	Phone start(String... javaOptions) throws IOException {
		picturesFolder().mkdirs();
		String lib = TARGET + "/phone-lib/";
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Djava.awt.headless=true");
		// reflection from PhoneDriver into MIDlet classes stays off generated accessor classes,
		// which the MIDlet class loader cannot link
		cmd.add("-Dsun.reflect.inflationThreshold=2147483647");
		cmd.add("-Duser.home=" + home);
		cmd.add("-Duser.language=en");
		cmd.add("-Dphone.number=" + number);
		cmd.add("-Dphone.network=" + network);
		cmd.add("-Dbluecove.stack=emulator");
		for (String option : javaOptions) {
			cmd.add(option);
		}
		cmd.add("-cp");
		cmd.add(TARGET + "/mybuddy-stubs.jar:" + lib + "microemulator.jar:" + lib + "microemu-jsr-75.jar:" + lib
				+ "bluecove.jar:" + lib + "bluecove-emu.jar:" + TARGET + "/test-classes");
		cmd.add(PhoneDriver.class.getName());
		cmd.add(jad.getPath());
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		commands = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), "UTF-8"), true);
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		this.answers = answers;
		final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		final Writer log = new FileWriter(new File(home.getParentFile(), name + ".log"), true);
		this.log = log;
		Thread reader = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = output.readLine()) != null) {
						if (line.startsWith("@@ ")) {
							answers.add(line.substring(3).replace("\\n", "\n"));
						} else if (!line.startsWith("\t  ")) {
							log.write(line + "\n");
							log.flush();
						}
					}
				} catch (IOException e) {
					// the phone was switched off
				}
				answers.add(EXITED);
			}
		};
		reader.setDaemon(true);
		reader.start();
		return this;
	}

	String call(String command) {
		String answer = answer(command);
		if (answer.startsWith("ERROR")) {
			fail(name + ": " + command + ": " + answer);
		}
		return answer;
	}

	private String answer(String command) {
		commands.println(command);
		try {
			String answer = answers.poll(30, TimeUnit.SECONDS);
			if (answer == null) {
				fail(name + ": no answer to " + command);
			}
			if (answer == EXITED) {
				answers.add(EXITED);
				return answer;
			}
			synchronized (log) {
				log.write(">> " + command + "\n<< " + answer + "\n");
				log.flush();
			}
			return answer;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	void press(String buttons) {
		call("press " + buttons);
	}

	void command(String label) {
		call("command " + label);
	}

	void text(int item, String text) {
		call("text " + item + " " + text);
	}

	String screen() {
		return call("screen");
	}

	String get(String path) {
		return call("get " + path);
	}

	/** On the first start: fills in the profile form and saves it. */
	Phone signUp(String nickname) {
		waitForScreen("\nitem 5 ");
		text(0, nickname);
		text(5, number);
		command(get("unnamed.CommandScreen.cmdOk"));
		return atMainMenu();
	}

	Phone atMainMenu() {
		waitFor("midlet.canvas.currentScreen.menuItems.length", "7");
		waitForScreen("MainCanvas");
		return this;
	}

	/** Moves the main menu's cursor to row and presses FIRE. */
	void menu(int row) {
		atMainMenu();
		choose(row);
	}

	/** Moves the cursor of the menu on the canvas to row and presses FIRE. */
	void choose(int row) {
		int at = Integer.parseInt(get("midlet.canvas.currentScreen.selectedIndex"));
		for (; at < row; at++) {
			press("DOWN");
		}
		for (; at > row; at--) {
			press("UP");
		}
		waitFor("midlet.canvas.currentScreen.selectedIndex", String.valueOf(row));
		press("SELECT");
	}

	/** Waits until the screen description contains text. */
	String waitForScreen(String text) {
		return waitFor("screen", text, 60000);
	}

	/** Waits until the screen description no longer contains text. */
	String waitForScreenWithout(String text) {
		for (int i = 0; i < 100; i++) {
			String seen = screen();
			if (!seen.contains(text)) {
				return seen;
			}
			pause(200);
		}
		fail(name + ": '" + text + "' stayed on the screen");
		return null;
	}

	/** Waits until the value at path contains text. */
	String waitFor(String path, String text) {
		return waitFor("get " + path, text, 60000);
	}

	String waitFor(String command, String text, long millis) {
		long end = System.currentTimeMillis() + millis;
		String seen;
		do {
			seen = answer(command);
			if (seen.contains(text)) {
				return seen;
			}
			pause(200);
		} while (System.currentTimeMillis() < end);
		fail(name + ": '" + text + "' never showed in " + command + "; last:\n" + seen);
		return seen;
	}

	/** The host switches the phone off and on again. */
	Phone restart() throws IOException {
		stop();
		return start();
	}

	/** The host switches the phone off; what it stored stays. */
	void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			process = null;
		}
	}

	/** Waits for the MIDlet to end by itself. */
	boolean exited(long millis) throws InterruptedException {
		return process.waitFor(millis, TimeUnit.MILLISECONDS);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
