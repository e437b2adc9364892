import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class BookmarkTest {

    private static final String JSR75 = "org.microemu.cldc.file.FileSystem";

    @Test
    public void addedLinksExportedWithIconsThenImportedGiveTheSameEntriesAfterRestart() throws Exception {
        Phone.wipe();
        StringBuilder html = new StringBuilder("<html><title>Links</title><body>");
        for (int i = 1; i <= 30; i++) {
            html.append("<a href=\"/p").append(i).append("\">Link ").append(i).append("</a><br>");
        }
        byte[] body = html.append("</body></html>").toString().getBytes("UTF-8");
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 18801), 0);
        web.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        standin.PageServer server = standin.PageServer.start(18802);
        try {
            AppContext app = Phone.start("--impl", JSR75);
            ImageScaler.proxyUrl = "http://127.0.0.1:18802/";
            byte[] icon = ImageScaler.loadBytes("/file.png", -1);
            ImageScaler.bookmarks.addElement(new Object[] {"http://127.0.0.1:18801/", "Home", icon, new Byte((byte) 2), "news"});

            Phone.command(Phone.text(41));
            Phone.waitFor(() -> Phone.current() instanceof TextBox);
            ((TextBox) Phone.current()).setString("127.0.0.1:18801/");
            Phone.command(Phone.text(55));
            Phone.waitFor(() -> Phone.current() == app && app.page.getTitle().equals("Links"));

            // Add links: 25 a page; one from the first page, one from the next.
            Phone.command(Phone.text(54));
            Phone.waitFor(() -> (Phone.text(259) + "1-25/30").equals(Phone.current().getTitle()));
            ((List) Phone.current()).setSelectedIndex(1, true);
            Phone.command(Phone.text(295));
            Phone.waitFor(() -> (Phone.text(259) + "26-30/30").equals(Phone.current().getTitle()));
            ((List) Phone.current()).setSelectedIndex(4, true);
            Phone.command(Phone.text(154));
            Phone.waitFor(() -> Phone.current() instanceof Alert);
            assertEquals(3, ImageScaler.bookmarks.size());
            Vector before = ImageScaler.bookmarks;

            Phone.display().setCurrent(app);
            Phone.waitFor(() -> Phone.current() == app);
            Phone.command(Phone.text(52));
            openFolder("c/");
            Phone.command(Phone.text(240));
            Phone.waitFor(() -> Phone.current() instanceof List && Phone.items(Phone.current()).length == 3);
            assertArrayEquals(new String[] {"..", "bookmark.htm", "1.png"}, Phone.items(Phone.current()));
            Phone.command(Phone.text(151));
            Phone.waitFor(() -> Phone.current() == app);

            ImageScaler.bookmarks = new Vector();
            ImageScaler.saveBookmarks();
            Phone.command(Phone.text(53));
            Phone.waitFor(() -> "c/".equals(Phone.current().getTitle()) && AppState.app.state.navigator.worker == null);
            Phone.select("bookmark.htm");
            Phone.waitFor(() -> Phone.current() instanceof Alert);

            Phone.stop();
            ImageScaler.bookmarks = null;
            Phone.start("--impl", JSR75);
            assertEquals(before.size(), ImageScaler.bookmarks.size());
            for (int i = 0; i < before.size(); i++) {
                Object[] b = (Object[]) before.elementAt(i);
                Object[] a = (Object[]) ImageScaler.bookmarks.elementAt(i);
                assertEquals(ImageScaler.normalizeUrl((String) b[0]), a[0]);
                assertEquals(b[1], a[1]);
                assertArrayEquals((byte[]) b[2], (byte[]) a[2]);
                assertEquals(b[3], a[3]);
                assertEquals(b[4], a[4]);
            }
            assertEquals("http://127.0.0.1:18801/p30", ((Object[]) ImageScaler.bookmarks.elementAt(2))[0]);
        } finally {
            server.stop();
            web.stop(0);
        }
    }

    /** Opens the folder once the file browser's worker is done (it drops what comes while it runs). */
    private static void openFolder(String root) throws Exception {
        Phone.waitFor(() -> ImageScaler.text(237).equals(Phone.current().getTitle()));
        Thread.sleep(200);
        Phone.select(root);
        Phone.waitFor(() -> root.equals(Phone.current().getTitle()) && AppState.app.state.navigator.worker == null);
    }
}
