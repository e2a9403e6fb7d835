/*
 * Stand-in for the SMS billing service behind "sms://" addresses. MicroEmulator opens the class
 * org.microemu.cldc.<scheme>.Connection for a scheme, so Connector.open("sms://...") lands here.
 * The service always answers unpaid: send fails with an IOException. Only a test's own call to
 * setAccepting may make it accept.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private static boolean accepting = false;

	/** For tests only. */
	public static void setAccepting(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return this;
	}

	public Message newMessage(String type) {
		// The type argument is ignored and the setters keep nothing, unlike WMA, which stores the
		// address and text and rejects unknown types.
		return new TextMessage() {
			public void setAddress(String address) {
			}

			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message message) throws IOException {
		if (!accepting) {
			throw new IOException("unpaid");
		}
	}

	public void close() {
	}
}
