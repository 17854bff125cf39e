/*
 * Stand-in for the phone network (stubs/, not the MIDlet): the phones started on this machine
 * share one folder, named by the system property phone.network (default: the temp folder's
 * "phone-network"). A phone that listens for SMS has a mailbox folder there named after its own
 * number, the system property phone.number; a number without a mailbox is unknown to the network.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.IOException;

public final class PhoneNetwork {

	private PhoneNetwork() {
	}

	public static File root() {
		return new File(System.getProperty("phone.network", System.getProperty("java.io.tmpdir") + "/phone-network"));
	}

	public static String ownNumber() {
		return System.getProperty("phone.number", "");
	}

	public static File mailbox(String number) {
		return new File(root(), number);
	}

	/**
	 * The number in "scheme://number[:port]"; throws, as the network refuses, when it is not a
	 * "+" and digits or no phone has it.
	 */
	public static String knownNumber(String address) throws IOException {
		String number = address.substring(address.indexOf("//") + 2);
		if (number.indexOf(':') >= 0) {
			number = number.substring(0, number.indexOf(':'));
		}
		boolean valid = number.length() > (number.startsWith("+") ? 1 : 0);
		for (int i = number.startsWith("+") ? 1 : 0; i < number.length(); i++) {
			valid &= Character.isDigit(number.charAt(i));
		}
		if (!valid || !mailbox(number).isDirectory()) {
			throw new IOException("Network refused: no phone has number " + number);
		}
		return number;
	}
}
