/*
 * Stand-in for one class of the phone, MicroEmulator 2.0.4 (stubs/, not the MIDlet): the emulator
 * loads a MIDlet's classes with every java.util.Timer turned into this class. Its own copy now and
 * then loses a task scheduled while the timer's thread is between looking at its queue and
 * waiting: the task never runs, and the splash screen, whose timer is made and scheduled at once,
 * then stays. This one leaves scheduling to java.util.Timer and keeps only what the emulator asks
 * of the class: a MIDlet's timers end with it (contextDestroyed, called by MIDletThread). It
 * stands before microemulator.jar on the phone's class path.
 */
package org.microemu.app.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class MIDletTimer extends Timer {

	/** The timers of each MIDlet context. */
	private static final Hashtable midlets = new Hashtable();

	private final MIDletContext context;

	public MIDletTimer() {
		context = MIDletBridge.getMIDletContext();
		if (context != null) {
			synchronized (midlets) {
				Vector timers = (Vector) midlets.get(context);
				if (timers == null) {
					timers = new Vector();
					midlets.put(context, timers);
				}
				timers.addElement(this);
			}
		}
	}

	public void cancel() {
		if (context != null) {
			synchronized (midlets) {
				Vector timers = (Vector) midlets.get(context);
				if (timers != null) {
					timers.removeElement(this);
				}
			}
		}
		super.cancel();
	}

	public static void contextDestroyed(MIDletContext context) {
		if (context == null) {
			return;
		}
		Vector timers;
		synchronized (midlets) {
			timers = (Vector) midlets.remove(context);
		}
		for (Enumeration e = timers == null ? new Vector().elements() : timers.elements(); e.hasMoreElements();) {
			((Timer) e.nextElement()).cancel();
		}
	}
}
