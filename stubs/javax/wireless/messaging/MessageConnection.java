/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no package registry serves:
 * only the members the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that makes and sends messages, opened as "sms://<number>". */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
