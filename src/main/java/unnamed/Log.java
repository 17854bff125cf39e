package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Console logging, the alert, and the JSR-75 file helpers. Paths are absolute on the phone, for
 * example "/c/mobile/picture/", and become "file://" URLs here.
 */
public final class Log {

	public static final void debug(String message) {
		System.out.println("[debug] " + message);
	}

	public static final void info(String message) {
		System.out.println("[info] " + message);
	}

	public static final void warn(String message) {
		System.out.println("[warn] " + message);
	}

	public static final void error(String message) {
		System.out.println("[error] " + message);
	}

	public static final void error(String message, Throwable t) {
		System.out.println("[error] " + message + ": " + t);
		t.printStackTrace();
	}

	/**
	 * Prints where it is called from.
	 */
	public static final void trace() {
		new Throwable("trace").printStackTrace();
	}

	/**
	 * Plays the alert tune and vibrates, each only if the user's settings allow it.
	 */
	public static final void alert() {
		AlertSound.getInstance().playAlert();
		AlertSound.vibrate();
	}

	/**
	 * Names of the entries in folder that match pattern; folders end in "/".
	 */
	public static final Vector listFiles(String folder, String pattern) throws IOException {
		Vector names = new Vector();
		FileConnection fc = (FileConnection) Connector.open("file://" + folder, Connector.READ);
		try {
			Enumeration e = fc.list(pattern, false);
			while (e.hasMoreElements()) {
				names.addElement(e.nextElement());
			}
		} finally {
			fc.close();
		}
		return names;
	}

	/**
	 * Opens the file at path with the Connector mode; with create set, a missing file is created.
	 */
	public static final FileConnection openFile(String path, int mode, boolean create) throws IOException {
		FileConnection fc = (FileConnection) Connector.open("file://" + path, mode);
		if (create && !fc.exists()) {
			fc.create();
		}
		return fc;
	}
}
