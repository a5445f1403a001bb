/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no package registry serves:
 * only the members the game calls. The messages go to org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

/** A message with the address it is sent to. */
public interface Message {
    void setAddress(String address);

    String getAddress();
}
