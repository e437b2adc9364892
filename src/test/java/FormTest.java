import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FormTest {

    @Test
    public void filledFormIsPostedAndTheAnswerShowsTheValues() throws Exception {
        StringBuilder html = new StringBuilder("<title>Order</title><form action='/send' method='post'>"
                + "<input type='hidden' name='k' value='7'><input name='who'><input type='tel' name='phone'><select name='n'>");
        // Sixty options with values v1..v60, more than the fifty listed at once.
        for (int i = 1; i <= 60; i++) {
            html.append("<option value='v" + i + "'>Item " + i + "</option>");
        }
        byte[] form = html.append("</select><input type='submit' value='Go'></form>").toString().getBytes("UTF-8");
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 18701), 0);
        web.createContext("/", ex -> {
            boolean sent = ex.getRequestMethod().equals("POST");
            // A Scanner with delimiter \A returns the whole request body as one token.
            byte[] body = sent ? ("got " + new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next()).getBytes("UTF-8") : form;
            ex.getResponseHeaders().set("Content-Type", sent ? "text/plain" : "text/html");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        web.start();
        standin.PageServer server = standin.PageServer.start(18702);
        try {
            AppContext app = Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
            ImageScaler.proxyUrl = "http://127.0.0.1:18702/";
            // Text 41 asks for an address, and 55 confirms it.
            Phone.command(Phone.text(41));
            Phone.waitFor(() -> Phone.current() instanceof TextBox);
            ((TextBox) Phone.current()).setString("http://127.0.0.1:18701/form");
            Phone.command(Phone.text(55));
            Phone.waitFor(() -> app.ready && "http://127.0.0.1:18701/form".equals(app.settings.get(AppContext.baseUrlKey)));

            fireNext(app);
            // The plain text input is also edited in a PhoneNumberField, titled text 57 followed
            // by " 0/500".
            Phone.waitFor(() -> Phone.current() instanceof PhoneNumberField && Phone.current().getTitle().equals(Phone.text(57) + " 0/500"));
            ((TextBox) Phone.current()).setString("Ann");
            Phone.command(Phone.text(55));
            Phone.waitFor(() -> value(app, 1).equals("Ann"));

            fireNext(app);
            Phone.waitFor(() -> Phone.current() instanceof PhoneNumberField);
            ((TextBox) Phone.current()).setString("+15550100");
            Phone.command(Phone.text(55));
            // Posted as %2B15550100, because '+' is URL-encoded.
            Phone.waitFor(() -> value(app, 2).equals("+15550100"));

            fireNext(app);
            Phone.waitFor(() -> Phone.current() instanceof UrlListView);
            List list = (List) Phone.current();
            // First page: fifty options plus the entry that pages on.
            assertEquals(51, list.size());
            // Index 50 is that entry; 55 shows the next page, starting at Item 51, where index 4
            // is Item 55 with value v55.
            list.setSelectedIndex(50, true);
            Phone.command(Phone.text(55));
            assertEquals("Item 51", list.getString(0));
            list.setSelectedIndex(4, true);
            Phone.command(Phone.text(55));
            assertEquals("Item 55", value(app, 3));

            fireNext(app);
            // FIRE on the submit button posts the form; the answer page's address ends in /send.
            Phone.waitFor(() -> app.ready && app.page.getUrl().endsWith("/send"));
            // Fields arrive in document order, the hidden k first.
            assertTrue(new String(app.page.data, "UTF-8").endsWith("got k=7&who=Ann&phone=%2B15550100&n=v55"));
        } finally {
            server.stop();
            web.stop(0);
        }
    }

    /** Moves the focus to the next link or control and presses FIRE on it. */
    static void fireNext(AppContext app) throws Exception {
        // Waits until the page is shown again after the previous editor has closed.
        Phone.waitFor(() -> Phone.current() == app);
        Phone.display().keyPressed(app.getKeyCode(Canvas.DOWN));
        Phone.display().keyPressed(app.getKeyCode(Canvas.FIRE));
    }

    static String value(AppContext app, int control) {
        // Each control is an Object[] in page.controls, in document order; controlText gives its
        // shown value.
        return Renderer.controlText((Object[]) app.page.controls.elementAt(control));
    }
}
