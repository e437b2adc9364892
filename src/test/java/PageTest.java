/*
 * Walks a two-page local site through the emulator. It loads the first page, reads its text, saves
 * its picture and the page itself to drive c/, follows a link, and reloads to see a changed title.
 * It then reopens the saved page, views its image, and saves page text over a file with no
 * extension. The site on port 18601 serves a PNG, four unreadable bytes as bad.jpg, b.html with a
 * changeable title, and the first page for any other path. pageText, menu and saveHere wrap the
 * repeated menu and file-browser steps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.PageServer;

/** A local page through the page server stand-in: shown, its text, a link, its image saved, saved as .oms and reopened. */
public class PageTest {

    /** The Page menu's entry 308 in the clip box; Close returns to the page. */
    private static String pageText(AppContext app) throws Exception {
        // Entry 308 of the Page submenu shows the page text in a ClipStore box; command 51 returns
        // to the page.
        menu(Phone.text(308));
        Phone.waitFor(() -> Phone.current() instanceof ClipStore);
        String text = ((ClipStore) Phone.current()).getString();
        Phone.command(Phone.text(51));
        Phone.waitFor(() -> Phone.current() == app);
        return text;
    }

    private static void menu(String entry) throws Exception {
        Phone.command(Phone.text(40));
        // Text 40 opens the menu titled with text 124, and 126 opens the submenu holding the
        // entry.
        Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(126));
        Phone.waitFor(() -> Phone.text(126).equals(Phone.current().getTitle()));
        Phone.select(entry);
    }

    /** In folder c/ of the file browser: Save here, keep the offered name, OK; waits for the file. */
    private static File saveHere(String name) throws Exception {
        // Command 242 offers a name box; its default name is kept and confirmed with OK (149).
        Phone.waitFor(() -> "c/".equals(Phone.current().getTitle()));
        Phone.command(Phone.text(242));
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        Phone.command(Phone.text(149));
        File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name);
        // Done when the file has data and the browser is back on c/; command 151 then leaves the
        // browser.
        Phone.waitFor(() -> f.length() > 0 && "c/".equals(Phone.current().getTitle()));
        Phone.command(Phone.text(151));
        return f;
    }

    @Test
    public void localPageIsShownSavedAndReopenedWithTheSameText() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // A one-element array lets the handler serve a new title after second[0] changes.
        String[] second = {"Second"};
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 18601), 0);
        site.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/p.png") ? png.toByteArray() : path.equals("/bad.jpg") ? new byte[] {-1, -40, 1, 2} : (path.equals("/b.html")
                    ? "<title>" + second[0] + "</title><p>Second page.<img src=\"bad.jpg\"><img src=\"p.png\"></p>"
                    : "<title>First</title><p>Hello from the first page.</p><p><a href=\"b.html\">Next page</a><img src=\"p.png\"></p>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream o = ex.getResponseBody();
            o.write(body);
            o.close();
        });
        site.start();
        // With port 0 the server takes a free port, read back with port().
        PageServer server = PageServer.start(0);
        try {
            Phone.wipe();
            AppContext app = Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
            ImageScaler.proxyUrl = "http://127.0.0.1:" + server.port() + "/";
            Phone.command(Phone.text(41));
            Phone.waitFor(() -> Phone.current() instanceof TextBox);
            ((TextBox) Phone.current()).setString("127.0.0.1:18601/a.html");
            Phone.command(Phone.text(55));
            Phone.waitFor(() -> app.ready && app.page.getTitle().equals("First"));
            assertEquals("http://127.0.0.1:18601/a.html", app.page.getUrl());
            // The text joins the paragraph and link text with spaces, a trailing one included.
            String text = "Hello from the first page. Next page ";
            assertEquals(text, pageText(app));

            // Entry 368 lists the page's pictures numbered from 1; choosing one opens the file
            // browser.
            menu(Phone.text(368));
            Phone.waitFor(() -> Phone.text(368).equals(Phone.current().getTitle()));
            Phone.select("1");
            Phone.waitFor(() -> Phone.text(237).equals(Phone.current().getTitle()));
            Thread.sleep(300); // the file browser's worker thread is still ending
            Phone.select("c/");
            // The saved file must match the served PNG byte for byte.
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(saveHere("First0.png").toPath()));
            Phone.waitFor(() -> Phone.text(368).equals(Phone.current().getTitle()));
            Phone.command(Phone.text(151));
            Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
            Phone.select(Phone.text(126));
            Phone.waitFor(() -> Phone.text(126).equals(Phone.current().getTitle()));
            // Entry 133 saves the whole page, offered as First.oms.
            Phone.select(Phone.text(133));
            saveHere("First.oms");
            Phone.waitFor(() -> Phone.text(126).equals(Phone.current().getTitle()));

            // Choosing 130 twice backs out of the submenu and then the menu to the page.
            Phone.select(Phone.text(130));
            Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
            Phone.select(Phone.text(130));
            Phone.waitFor(() -> Phone.current() == app);
            // One DOWN focuses the Next page link.
            Phone.display().keyPressed(app.getKeyCode(Canvas.DOWN));
            Phone.waitFor(() -> app.viewer.hasFocus());
            Phone.display().keyPressed(app.getKeyCode(Canvas.FIRE));
            Phone.waitFor(() -> app.ready && app.page.getTitle().equals("Second"));
            // Changing the title served for b.html lets the reload with command 46 show that the
            // page is fetched again.
            second[0] = "Second, changed";
            Phone.command(Phone.text(46));
            Phone.waitFor(() -> app.ready && app.page.getTitle().equals("Second, changed"));
            // its first picture cannot be read: the list offers the second by its number, and picks it
            menu(Phone.text(368));
            Phone.waitFor(() -> Phone.text(368).equals(Phone.current().getTitle()));
            assertEquals(Arrays.asList("2"), Arrays.asList(Phone.items(Phone.current())));
            Phone.select("2");
            Phone.waitFor(() -> "c/".equals(Phone.current().getTitle()) && app.state.navigator.worker == null);
            // Entry "2" becomes Renderer.imageIndex 1, as list numbers count from one.
            assertEquals(1, Renderer.imageIndex);
            // The browser is left by making the page current directly.
            Phone.display().setCurrent(app);
            Phone.waitFor(() -> Phone.current() == app);

            // Entry 134 opens a file; First.oms shows the saved page, complete, with the same text
            // as when it was first loaded.
            menu(Phone.text(134));
            Phone.waitFor(() -> "c/".equals(Phone.current().getTitle()));
            Phone.select("First.oms");
            Phone.waitFor(() -> app.ready && app.page.getTitle().equals("First"));
            assertTrue(app.page.isComplete());
            assertEquals(text, pageText(app));
            // the page's image in the viewer; its soft key goes back to the page
            Phone.display().keyPressed(app.getKeyCode(Canvas.DOWN));
            Phone.display().keyPressed(app.getKeyCode(Canvas.DOWN));
            // After two DOWN presses, focus rests on image 0.
            Phone.waitFor(() -> Renderer.imageIndex == 0);
            Phone.display().keyPressed(app.getKeyCode(Canvas.FIRE));
            Phone.waitFor(() -> Phone.current() instanceof ImageViewCanvas);
            Phone.display().keyPressed(-6);
            Phone.waitFor(() -> Phone.current() == app);

            // With helpUrl pointed at b.html, command 61 shows an Alert with text 108 and leaves
            // First showing.
            ImageScaler.helpUrl = "http://127.0.0.1:18601/b.html";
            Phone.command(Phone.text(61));
            Phone.waitFor(() -> Phone.current() instanceof Alert);
            assertEquals(Phone.text(108), ((Alert) Phone.current()).getString());
            assertEquals("First", app.page.getTitle());

            // the page's text saved over a file with no extension: its whole name is offered
            Files.write(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/notes").toPath(), "x".getBytes());
            Phone.display().setCurrent(app);
            Phone.waitFor(() -> Phone.current() == app);
            menu(Phone.text(308));
            Phone.waitFor(() -> Phone.current() instanceof ClipStore);
            Displayable box = Phone.current();
            // Command 46 in the clip box replaces it with a new ClipStore; command 47 then opens
            // the file browser.
            Phone.command(Phone.text(46));
            Phone.waitFor(() -> Phone.current() instanceof ClipStore && Phone.current() != box);
            Phone.command(Phone.text(47));
            Phone.waitFor(() -> "c/".equals(Phone.current().getTitle()) && Arrays.asList(Phone.items(Phone.current())).contains("notes"));
            Phone.select("notes");
            Phone.waitFor(() -> Phone.current() instanceof TextBox);
            // The name box offers "notes" as the whole name.
            assertEquals("notes", ((TextBox) Phone.current()).getString());
        } finally {
            server.stop();
            site.stop(0);
        }
    }
}
