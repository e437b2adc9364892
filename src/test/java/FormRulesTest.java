/*
 * Checks how page controls and special links behave on one generated page served locally. The page
 * holds a single-choice select paged in blocks of fifty, a multiple select, sms: links sent
 * through a recording SMS implementation, and a tel: link handed to the emulator. All tests share
 * one app started once, so fire reloads the page under a fresh address each time to begin again
 * from its first element.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

public class FormRulesTest {

    /**
     * Serves the generated page on port 18711.
     */
    static HttpServer web;
    static standin.PageServer server;
    static AppContext app;
    /**
     * Counter appended to each loaded address.
     */
    static int loads;

    @BeforeClass
    public static void start() throws Exception {
        // Focus order follows the markup: sms link with a valid number, sms link with letters, tel
        // link, then the two selects, reached by fire(0) to fire(4).
        StringBuilder html = new StringBuilder("<title>Rules</title><a href='sms:+15550100'>a</a> <a href='sms:12ab'>b</a>"
                + " <a href='tel:+15550100'>c</a><form action='/x'><select name='s'>");
        for (int i = 1; i <= 120; i++) {
            // Option 2 starts selected, so the list opens with index 1 checked.
            html.append(i == 2 ? "<option selected>" : "<option>").append("Item " + i + "</option>");
        }
        byte[] page = html.append("</select><select name='m' multiple><option>A<option>B<option>C</select></form>").toString().getBytes("UTF-8");
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 18711), 0);
        web.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // The body length is known in advance, so the response is sent with a fixed
            // Content-Length.
            ex.sendResponseHeaders(200, page.length);
            OutputStream out = ex.getResponseBody();
            out.write(page);
            out.close();
        });
        web.start();
        server = standin.PageServer.start(18712);
        // SmsRecorder replaces the messaging implementation and keeps every message sent in its
        // static sent vector.
        app = Phone.start("--impl", "org.microemu.cldc.file.FileSystem", "--impl", "standin.SmsRecorder");
        ImageScaler.proxyUrl = "http://127.0.0.1:18712/";
    }

    @AfterClass
    public static void stop() {
        server.stop();
        web.stop(0);
    }

    /** Loads the page afresh and presses FIRE on its link or control number focus. */
    static void fire(int focus) throws Exception {
        // A new path for each call keeps the wait below from matching the address of an earlier
        // load; loads 0, 1, 2 give /0, /1, /2.
        String url = "http://127.0.0.1:18711/" + loads++;
        app.load(url, false, false, null, null);
        Phone.waitFor(() -> app.ready && url.equals(app.settings.get(AppContext.baseUrlKey)));
        // DOWN is pressed focus + 1 times, one press reaching element 0, so fire(3) presses four
        // times to reach the single select.
        for (int i = 0; i <= focus; i++) {
            Phone.display().keyPressed(app.getKeyCode(Canvas.DOWN));
        }
        Phone.display().keyPressed(app.getKeyCode(Canvas.FIRE));
    }

    static String[] items(int from, int to) {
        // Expected page: to - from + 1 items plus a last entry of text 104 followed by "...", e.g.
        // 21 entries for items(101, 120).
        String[] s = new String[to - from + 2];
        for (int i = from; i <= to; i++) {
            s[i - from] = "Item " + i;
        }
        s[s.length - 1] = Phone.text(104) + "...";
        return s;
    }

    @Test
    public void phoneNumberFieldKeepsOnlyPhoneCharacters() {
        // PHONENUMBER drops the letters and dot of "ext." and keeps digits, '+', spaces, brackets
        // and '-', while ANY leaves the text as given.
        assertEquals("+1 (555) 0100-2", new PhoneNumberField("t", "+1 (555) 0100-ext.2", 500, TextField.PHONENUMBER, null).getString());
        assertEquals("ext.2", new PhoneNumberField("t", "ext.2", 500, TextField.ANY, null).getString());
    }

    @Test
    public void singleChoicePagesByFiftyAndKeepsOneChoice() throws Exception {
        fire(3);
        Phone.waitFor(() -> Phone.current() instanceof UrlListView);
        List list = (List) Phone.current();
        assertEquals(1, list.getSelectedIndex());
        assertArrayEquals(items(1, 50), Phone.items(list));
        // Choosing the last entry and pressing 55 shows the next fifty; after 101..120 it wraps
        // back to 1..50.
        for (int[] next : new int[][] {{51, 100}, {101, 120}, {1, 50}, {51, 100}}) {
            list.setSelectedIndex(list.size() - 1, true);
            Phone.command(Phone.text(55));
            assertArrayEquals(items(next[0], next[1]), Phone.items(list));
        }
        // On the page 51..100, index 9 is Item 60, which 55 stores as the control's value.
        list.setSelectedIndex(9, true);
        Phone.command(Phone.text(55));
        assertEquals("Item 60", FormTest.value(app, 0));

        Phone.waitFor(() -> Phone.current() == app);
        Phone.display().keyPressed(app.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> Phone.current() instanceof UrlListView);
        ((List) Phone.current()).setSelectedIndex(0, true);
        // Choosing another option and leaving with 56 keeps the stored Item 60.
        Phone.command(Phone.text(56));
        assertEquals("Item 60", FormTest.value(app, 0));
    }

    @Test
    public void multipleChoiceKeepsEveryCheckedOption() throws Exception {
        fire(4);
        Phone.waitFor(() -> Phone.current() instanceof UrlListView);
        List list = (List) Phone.current();
        assertArrayEquals(new String[] {"A", "B", "C"}, Phone.items(list));
        // A and C checked; the stored value joins checked options with ", ".
        list.setSelectedFlags(new boolean[] {true, false, true});
        Phone.command(Phone.text(55));
        assertEquals("A, C", FormTest.value(app, 1));
    }

    @Test
    public void smsSaysSentOrNotSent() throws Exception {
        // Each case holds the focus, the number expected as the box title, and the text number of
        // the expected Alert.
        String[][] cases = {{"0", "+15550100", "82"}, {"1", "12ab", "83"}};
        for (String[] c : cases) {
            fire(Integer.parseInt(c[0]));
            Phone.waitFor(() -> Phone.current() instanceof TextBox && Phone.current().getTitle().equals(c[1]));
            ((TextBox) Phone.current()).setString("Hi");
            Phone.command(Phone.text(60));
            Phone.waitFor(() -> Phone.current() instanceof Alert);
            assertEquals(Phone.text(Integer.parseInt(c[2])), ((Alert) Phone.current()).getString());
        }
        // Only the valid number reaches the recorder, addressed to port 5000.
        assertEquals(1, standin.SmsRecorder.sent.size());
        assertEquals("sms://+15550100:5000 Hi", standin.SmsRecorder.sent.elementAt(0));
    }

    @Test
    public void telIsHandedToThePhone() throws Exception {
        Vector requests = new Vector();
        // Collects the emulator's messages, where the request to handle the tel: URL is reported.
        Message.addListener((level, title, text, e) -> requests.addElement(text));
        fire(2);
        Phone.waitFor(() -> !requests.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: tel:+15550100", requests.elementAt(0));
        // The page stays current after the request.
        assertEquals(app, Phone.current());
    }
}
