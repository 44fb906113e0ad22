/*
 * Stand-in for the phone's SMS: MicroEmulator opens "sms://NUMBER" through this class (it looks up
 * org.microemu.cldc.<scheme>.Connection on the class path). Nothing is sent anywhere: each message
 * is printed as "SMS sms://NUMBER|TEXT" and kept in SENT, where a test in the same JVM reads it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** "sms://NUMBER|TEXT", one entry a message sent */
    public static final Vector SENT = new Vector();

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        String record = url + "|" + ((Text) msg).text;
        SENT.addElement(record);
        System.out.println("SMS " + record);
    }

    public void close() throws IOException {
    }

    static class Text implements TextMessage {

        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
