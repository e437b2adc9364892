// Stand-in for sending SMS through the Wireless Messaging API (javax.wireless.messaging) in
// MicroEmulator, whose own "sms" connection returns null: start the emulator with
// --impl standin.SmsRecorder and Connector.open("sms://NUMBER:5000") gives a MessageConnection
// whose send() records the text message instead of sending it.
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsRecorder extends ConnectorAdapter implements ImplementationInitialization {

    /** Every message sent during this run, as "ADDRESS TEXT" (e.g. "sms://+15550100:5000 hi"). */
    public static final Vector sent = new Vector();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Conn(name);
    }

    /**
     * Records a sent message: prints "sms ADDRESS TEXT", appends that line to the file named by
     * the property "standin.sms" (if set) and adds "ADDRESS TEXT" to sent. Throws IOException
     * when the number in the address is not digits with an optional leading '+'.
     */
    static synchronized void record(String address, String text) throws IOException {
        String number = address.startsWith("sms://") ? address.substring(6) : address;
        int colon = number.indexOf(':');
        if (colon >= 0) {
            number = number.substring(0, colon);
        }
        if (!isPhoneNumber(number)) {
            throw new IOException("not a phone number: " + address);
        }
        String line = "sms " + address + " " + text;
        System.out.println(line);
        String fileName = System.getProperty("standin.sms");
        if (fileName != null && fileName.length() > 0) {
            OutputStream out = new FileOutputStream(fileName, true);
            try {
                out.write((line + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        sent.addElement(address + " " + text);
    }

    static boolean isPhoneNumber(String s) {
        int start = s.startsWith("+") ? 1 : 0;
        if (s.length() <= start) {
            return false;
        }
        for (int i = start; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** A client MessageConnection for one address; only text messages. */
    public static class Conn implements MessageConnection {
        private final String address;

        public Conn(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String messageAddress) {
            // Binary messages, which the real Wireless Messaging API supports, are rejected here.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            return new Text(messageAddress);
        }

        public int numberOfSegments(Message message) {
            String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : null;
            int length = text == null ? 0 : text.length();
            // All text counts as 7-bit GSM: 160 characters fit one part, then 153 per part (161
            // give 2). The real API uses 70 and 67 for UCS-2 text.
            return length <= 160 ? 1 : (length + 152) / 153;
        }

        public void send(Message message) throws IOException {
            if (!(message instanceof TextMessage)) {
                throw new IllegalArgumentException("only text messages");
            }
            String to = message.getAddress() != null ? message.getAddress() : address;
            String text = ((TextMessage) message).getPayloadText();
            record(to, text == null ? "" : text);
        }

        public Message receive() throws IOException {
            // The real receive() blocks until a message arrives; this stub always throws.
            throw new IOException("receiving is not supported by this stand-in");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    /** A text message. */
    public static class Text implements TextMessage {
        private String address;
        private String text;

        public Text(String address) {
            this.address = address;
        }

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
