/*
 * Bridge (stubs/, not the MIDlet): MicroEmulator's Connector opens "btspp://" URLs with this
 * class; BlueCove, on the phone's classpath, opens them.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		return MicroeditionConnector.open(name, mode, timeouts);
	}
}
