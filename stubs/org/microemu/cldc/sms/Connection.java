/*
 * Stand-in for the SMS centre. MicroEmulator opens "sms://NUMBER" as the class
 * org.microemu.cldc.sms.Connection (a ClosedConnection); this one, put ahead of the emulator and
 * microemu-jsr-120 on the class path, replaces theirs, which send nothing and return no message.
 * send hands the text message to the score server stand-in (ScoreServer) on 127.0.0.1 at the
 * http proxy port of the emulator's JVM (-Dhttp.proxyPort), as POST /sms/NUMBER.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("the SMS stand-in sends text messages only");
        }
        Text m = new Text();
        m.setAddress(address);
        return m;
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in receives nothing");
    }

    public void send(Message m) throws IOException {
        String port = System.getProperty("http.proxyPort");
        if (port == null || !(m instanceof TextMessage) || m.getAddress() == null) {
            throw new IOException("no score stand-in port (http.proxyPort), or no text or address");
        }
        String number = m.getAddress().substring(m.getAddress().indexOf("//") + 2);
        HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", Integer.parseInt(port), "/sms/" + number)
                .openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        OutputStream o = c.getOutputStream();
        o.write(((TextMessage) m).getPayloadText().getBytes("UTF-8"));
        o.close();
        int code = c.getResponseCode();
        c.disconnect();
        if (code != 200) {
            throw new IOException("the SMS was refused: HTTP " + code);
        }
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    /** The text message that newMessage gives. */
    static final class Text implements TextMessage {
        private String address, text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
