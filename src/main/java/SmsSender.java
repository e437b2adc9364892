import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text SMS on its own thread and reports the outcome through AppState.showAlert.
 */
public final class SmsSender implements Runnable {

    // ── State ─────────────────────────────────────────────────────
    private String     address     = null;    // sms://number:5000
    private String     message     = null;
    private AppContext callback    = null;

    // Selects which text is reported after a successful send
    private boolean    showSuccess = false;

    // ─────────────────────────────────────────────────────────────
    // CONSTRUCTOR
    // ─────────────────────────────────────────────────────────────
    public SmsSender(AppContext callback, String phoneNumber,
                     String text, boolean showSuccess) {
        this.callback    = callback;
        this.showSuccess = showSuccess;

        // Build SMS URI: sms://number:5000
        this.address  = new StringBuffer()
            .append("sms://")
            .append(phoneNumber)
            .append(":5000")
            .toString();

        this.message  = text;
    }

    // ─────────────────────────────────────────────────────────────
    // start()
    // Launches the send on a background thread.
    // ─────────────────────────────────────────────────────────────
    public final void start() {
        // run blocks on the network, so it is kept off the caller's thread.
        new Thread(this).start();
    }

    // ─────────────────────────────────────────────────────────────
    // run() — Runnable implementation
    // Opens a WMA MessageConnection and sends the text message.
    // Reports success or failure back to the AppContext via
    // AppContext.showAlert(title, messageText, tag).
    // ─────────────────────────────────────────────────────────────
    public final void run() {
        MessageConnection conn = null;

        try {
            // Open the messaging connection
            conn = (MessageConnection) Connector.open(address);

            // Create a text message object
            TextMessage tm = (TextMessage) conn.newMessage("text");
            tm.setPayloadText(message);

            // Send it
            conn.send(tm);

            // Report success
            String successMsg = showSuccess
                ? ImageScaler.text(82)
                : ImageScaler.text(123);

            // showSuccess chooses text 82, otherwise 123.
            AppState.showAlert("SMS", successMsg, callback);

        } catch (IOException ioe) {
            // Report failure
            AppState.showAlert("SMS", ImageScaler.text(83), callback);

        } catch (SecurityException se) {
            // Raised when messaging is not permitted; reported with the same text as an I/O
            // failure.
            AppState.showAlert("SMS", ImageScaler.text(83), callback);

        } finally {
            // Always close the connection
            if (conn != null) {
                // Close errors are ignored so they do not replace the alert already shown.
                try {
                    conn.close();
                } catch (Exception e) {
                    // ignore errors on close
                }
            }
        }
    }

}
