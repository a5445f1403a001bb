/*
 * Billing stand-in: the "sms://" connection that MicroEmulator's Connector opens (it looks up
 * org.microemu.cldc.<protocol>.Connection). On the phone this SMS bills a purchase; here nothing
 * is billed, so every send fails with an IOException: the purchase stays unpaid. Only a test's
 * own call may set paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    /** Set by a test alone: true makes a send succeed as a paid purchase. */
    public static boolean paid = false;
    /** The messages sent while paid, the last one at the end. */
    public static final java.util.Vector sent = new java.util.Vector();

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        url = name;
        return this;
    }

    /**
     * The type is ignored: this stub always returns a TextMessage, even for "binary", unlike JSR
     * 120.
     */
    public Message newMessage(String type) {
        final String[] fields = {url, null};
        return new TextMessage() {
            public void setAddress(String address) {
                fields[0] = address;
            }

            public String getAddress() {
                return fields[0];
            }

            public void setPayloadText(String text) {
                fields[1] = text;
            }

            public String getPayloadText() {
                return fields[1];
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("purchase not billed: " + message.getAddress());
        }
        sent.addElement(message);
    }

    /**
     * Closing does nothing here, so sends still work afterwards.
     */
    public void close() {
    }
}
