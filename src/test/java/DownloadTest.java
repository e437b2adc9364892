import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The download manager on JSR-75 (HttpDownloader), against a file server the test runs on 127.0.0.1. */
public class DownloadTest {

    static final byte[] DATA = new byte[100 * 1024];
    static String base;
    /** The Range headers the server got. */
    static final Vector ranges = new Vector();

    /**
     * /data.bin answers ranges (206, Accept-Ranges), /nolength.bin too but with no length, /plain.bin does not,
     * /full.bin says it does but sends all (200); /rN redirects to r(N-1) (relative, root-relative and absolute
     * Locations into d/) down to /d/r0, which names itself "dir\named.bin".
     */
    static void serve(int port) throws Exception {
        new Random(4).nextBytes(DATA);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port + "/";
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DownloadTest::handle);
        server.start();
    }

    private static void handle(HttpExchange ex) {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            if (name.matches("(d/)?r[1-9]")) {
                int n = name.charAt(name.length() - 1) - '1';
                ex.getResponseHeaders().add("Location", (n % 2 == 1 ? base + "d/r" : n == 2 ? "/r" : "r") + n);
                ex.sendResponseHeaders(302, -1);
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0;
            boolean ranged = !name.equals("plain.bin");
            if (ranged) {
                ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            }
            boolean partial = ranged && range != null && !name.equals("full.bin");
            if (partial) {
                ranges.addElement(range);
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            if (name.equals("d/r0")) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"dir\\named.bin\"");
            }
            ex.sendResponseHeaders(partial ? 206 : 200,
                    name.equals("nolength.bin") ? 0 : DATA.length - from);
            OutputStream out = ex.getResponseBody();
            out.write(DATA, from, DATA.length - from);
            out.close();
        } catch (Exception e) {
            // the program hung up after the headers
        } finally {
            ex.close();
        }
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        serve(18401);
        Phone.wipe();
        Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
    }

    static File phoneFile(String path) {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/" + path);
    }

    /** Menu -> Network -> Downloader (or the form already shown), the address (and a path unless null) typed in. */
    static Form openForm(String url, String path, boolean resume) throws Exception {
        if (Phone.current() == AppState.app) {
            Phone.command(Phone.text(40));
            Phone.waitFor(() -> Phone.current() instanceof List);
            Phone.select(Phone.text(125));
        }
        if (!(Phone.current() instanceof Form)) {
            Phone.waitFor(() -> Phone.text(125).equals(Phone.current().getTitle()));
            Phone.select(Phone.text(131));
            Phone.waitFor(() -> Phone.current() instanceof Form);
        }
        Form form = (Form) Phone.current();
        TextField field = (TextField) item(form, 189);
        field.setString(url);
        field.notifyStateChanged();
        if (path != null) {
            ((TextField) item(form, 190)).setString(path);
        }
        if (AppState.platform != 1) {
            ((ChoiceGroup) item(form, 192)).setSelectedIndex(0, resume);
        }
        return form;
    }

    static Item item(Form f, int label) {
        for (int i = 0; i < f.size(); i++) {
            if (Phone.text(label).equals(f.get(i).getLabel())) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item " + Phone.text(label));
    }

    /**
     * Start, answering the questions until the transfer ends: Yes to overwrite and to the free-space one, which
     * depends on the disk (without ranges it has only OK).
     */
    static void start() throws Exception {
        Phone.command(Phone.text(178));
        DownloadScreen screen = AppState.app.state.downloadController;
        Displayable[] answered = new Displayable[1];
        Phone.waitFor(() -> {
            Displayable d = Phone.current();
            if (d instanceof Alert && ((Alert) d).getType() == AlertType.CONFIRMATION && d != answered[0]) {
                answered[0] = d;
                Phone.command(Phone.text(((Alert) d).getString().startsWith(Phone.text(210)) ? 149 : 152));
            }
            // the emulator shows screens in turn, so progress forms may still be queued after the transfer
            return !AppState.downloading && screen.transfer.isFinished() && (!(d instanceof Form) || d == screen.settingsForm);
        });
    }

    /** The alert shown now: its title and text; OK dismisses it. */
    static String alert() throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        Alert a = (Alert) Phone.current();
        Phone.display().commandAction(Alert.DISMISS_COMMAND, a);
        Phone.waitFor(() -> !(Phone.current() instanceof Alert));
        return a.getTitle() + ": " + a.getString();
    }

    /** Opens a folder in the file browser; again if the browser's last task was still ending and dropped the choice. */
    private static void enter(String item, String title) throws Exception {
        for (int i = 0; i < 100 && !title.equals(Phone.current().getTitle()); i++) {
            if (AppState.app.state.navigator.worker == null && Arrays.asList(Phone.items(Phone.current())).contains(item)) {
                Phone.select(item);
            }
            Thread.sleep(200);
        }
        Phone.waitFor(() -> title.equals(Phone.current().getTitle()));
    }

    @Test
    public void downloadsThroughRedirectsIntoPickedFolder() throws Exception {
        assertTrue(phoneFile("c/dl").mkdirs());
        Form form = openForm(base + "r4", null, false);
        assertEquals(Phone.text(191) + "SUN", form.getTitle());
        Phone.command(Phone.text(179));
        Phone.waitFor(() -> Phone.text(237).equals(Phone.current().getTitle()));
        enter("c/", "c/");
        enter("dl/", "c/dl/");
        Phone.command(Phone.text(239));
        Phone.waitFor(() -> Phone.current() == form);
        assertEquals("c/dl/r4", ((TextField) item(form, 190)).getString());
        start();
        assertArrayEquals(DATA, Files.readAllBytes(phoneFile("c/dl/named.bin").toPath()));
        assertEquals(Phone.text(125), Phone.current().getTitle());
        assertEquals(Arrays.asList(base + "d/r0", "c/dl/named.bin"), DownloadScreen.history.subList(0, 2));
    }

    @Test
    public void bareFolderStaysTheBaseAfterACommand() throws Exception {
        Form form = openForm("", "c/", false);
        Phone.command(Phone.text(304));
        openForm(base + "bare.bin", null, false);
        assertEquals("c/bare.bin", ((TextField) item(form, 190)).getString());
        start();
        assertArrayEquals(DATA, Files.readAllBytes(phoneFile("c/bare.bin").toPath()));
    }

    @Test
    public void fifthRedirectFailsButInfoFollowsIt() throws Exception {
        Form form = openForm(base + "r5", "c/r5", false);
        DownloadScreen.history.removeAllElements();
        start();
        assertTrue(alert().startsWith(Phone.text(187) + ": " + Phone.text(227)));
        assertTrue(DownloadScreen.history.isEmpty());
        Phone.command(Phone.text(180));
        String info = alert();
        assertTrue(info, info.startsWith(Phone.text(216) + ": " + Phone.text(264) + base + "d/r0\n\nnamed.bin\n\n"));
        assertTrue(info, info.contains(Phone.text(268) + "206") && info.contains(Phone.text(269) + DATA.length) && info.endsWith(Phone.text(185)));
        assertEquals(base + "d/r0", ((TextField) item(form, 189)).getString());
        assertEquals("c/named.bin", ((TextField) item(form, 190)).getString());
    }

    @Test
    public void resumeAsksForTheRestEvenOfUnknownLengthAndFailsWithoutRanges() throws Exception {
        for (String name : new String[] {"data.bin", "nolength.bin", "plain.bin", "full.bin"}) {
            Files.write(phoneFile("c/" + name).toPath(), Arrays.copyOf(DATA, 40000));
            openForm(base + name, "c/" + name, true);
            start();
            if (name.equals("data.bin") || name.equals("nolength.bin")) {
                assertEquals("bytes=40000-", ranges.lastElement());
                assertArrayEquals(name, DATA, Files.readAllBytes(phoneFile("c/" + name).toPath()));
            } else {
                assertTrue(alert().startsWith(Phone.text(187) + ": " + Phone.text(227)));
                assertEquals(name, 40000, phoneFile("c/" + name).length());
            }
        }
    }

    @Test
    public void historyKeepsThirtyNewestOnePerAddressAcrossRestart() throws Exception {
        openForm(base + "data.bin", "c/data.bin", false);
        DownloadScreen.history.removeAllElements();
        for (int i = 0; i < 30; i++) {
            DownloadScreen.history.addElement(i == 3 ? base + "data.bin" : "http://127.0.0.1/old" + i);
            DownloadScreen.history.addElement("c/old" + i);
        }
        start();
        assertEquals(60, DownloadScreen.history.size());
        assertEquals("c/old3", DownloadScreen.history.elementAt(7));
        openForm(base + "plain.bin", "c/plain.bin", false);
        start();
        assertEquals(60, DownloadScreen.history.size());
        assertEquals(Arrays.asList(base + "plain.bin", "c/plain.bin", "http://127.0.0.1/old0"), DownloadScreen.history.subList(0, 3));
        assertEquals("c/old28", DownloadScreen.history.lastElement());

        Form form = openForm("", null, false);
        Phone.command(Phone.text(181));
        Phone.waitFor(() -> Phone.current() instanceof List);
        List list = (List) Phone.current();
        assertEquals(Phone.text(217), list.getTitle());
        list.setSelectedIndex(1, true);
        Phone.command(Phone.text(182));
        Phone.waitFor(() -> Phone.current() != list);
        assertEquals("http://127.0.0.1/old1", ((List) Phone.current()).getString(1));
        Phone.command(Phone.text(183));
        assertEquals(": " + Phone.text(189) + base + "plain.bin" + Phone.text(218) + "c/plain.bin", alert());
        Phone.command(Phone.text(181));
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.select(base + "plain.bin");
        Phone.waitFor(() -> Phone.current() == form);
        assertEquals("c/plain.bin", ((TextField) item(form, 190)).getString());
        Phone.command(Phone.text(304));
        ((TextField) item(form, 189)).setString("");
        Phone.command(Phone.text(305));
        assertEquals(base + "plain.bin", ((TextField) item(form, 189)).getString());

        Vector kept = new Vector(DownloadScreen.history);
        Phone.stop();
        DownloadScreen.history = null;
        Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
        openForm("", null, false);
        assertEquals(kept, DownloadScreen.history);
    }
}
