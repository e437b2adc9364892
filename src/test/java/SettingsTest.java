/*
 * Settings tests that drive the program on the headless emulator through Phone, the way a user
 * would. The helpers open(), close() and bind() walk the menus by their text ids, waiting after
 * each step until the expected screen title shows. A test sets fields, presses OK or Cancel, and
 * in some cases stops and restarts the program to check what was stored. Storage is wiped before
 * the class, and the program is stopped after each test, so each test calls start() itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class SettingsTest {

    /**
     * These labels come from the program's text table, and Phone.command matches commands by their
     * label string.
     */
    private static final String OK = Phone.text(154), CANCEL = Phone.text(155);

    @BeforeClass
    public static void newPhone() {
        Phone.wipe();
    }

    @After
    public void exit() throws Exception {
        Phone.stop();
    }

    /** What is OK'd on the settings screens is there again after Exit and a new start, and the page server gets it. */
    @Test
    public void okdSettingsAreBackAfterRestartAndTheServerGetsThem() throws Exception {
        // This is a local HTTP server on a fixed port, which the settings below name as the proxy.
        // It records the query and the X-Online-Host header of the first request it gets, then
        // answers 404 with no body.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 18310), 0);
        // seen[0] holds the query and seen[1] the header. An array is used so that the handler
        // lambda can write to it.
        String[] seen = new String[2];
        proxy.createContext("/", ex -> {
            seen[0] = ex.getRequestURI().getQuery();
            seen[1] = ex.getRequestHeaders().getFirst("X-Online-Host");
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        proxy.start();
        try {
            start();
            open(274);
            ((TextBox) Phone.current()).setString("alpha.beta.gamma");
            Phone.command(OK);
            open(287);
            Form f = (Form) Phone.current();
            ((ChoiceGroup) f.get(0)).setSelectedIndex(0, true);
            ((TextField) f.get(1)).setString("127.0.0.1:18310");
            // The form's items are addressed by position, so the checks after the restart rely on
            // this same layout: index 0 is a choice, 1 is the proxy field, 5 is the server choice
            // and 6 is its field.
            ChoiceGroup servers = (ChoiceGroup) f.get(5);
            servers.setSelectedIndex(servers.size() - 1, true);
            ((TextField) f.get(6)).setString("pages.invalid:8080");
            Phone.command(OK);
            open(316);
            ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(1, false);
            Phone.command(OK);
            open(129);
            ((Gauge) ((Form) Phone.current()).get(0)).setValue(12);
            Phone.command(OK);
            // open(menu, id) enters the root menu only from the main screen, so the Settings
            // submenu has to be closed before going into submenu 126.
            close();
            open(126, 135);
            ((Gauge) ((Form) Phone.current()).get(0)).setValue(40);
            Phone.command(OK);
            Phone.stop();

            // The static fields that hold these settings are overwritten here. Static state
            // outlives stop() in the same JVM, so the values checked after start() must come back
            // from storage.
            ImageScaler.hostPart1 = ImageScaler.hostPart2 = ImageScaler.hostPart3 = null;
            ImageScaler.refreshHost();
            ImageScaler.proxyUrl = AppState.proxyHost = AppState.proxy = "";
            AppState.useProxy = false;
            AppState.useNetwork = true;
            Backlight.timeoutMinutes = 30;
            Backlight.keepAliveInterval = 95;

            AppContext app = start();
            open(274);
            // Each screen is checked and then left with Cancel, so the checks themselves store
            // nothing.
            assertEquals("alpha.beta.gamma", ((TextBox) Phone.current()).getString());
            Phone.command(CANCEL);
            open(287);
            f = (Form) Phone.current();
            assertTrue(((ChoiceGroup) f.get(0)).isSelected(0));
            assertEquals("127.0.0.1:18310", ((TextField) f.get(1)).getString());
            assertTrue(((ChoiceGroup) f.get(5)).isSelected(((ChoiceGroup) f.get(5)).size() - 1));
            assertEquals("pages.invalid:8080", ((TextField) f.get(6)).getString());
            Phone.command(CANCEL);
            open(316);
            ChoiceGroup options = (ChoiceGroup) ((Form) Phone.current()).get(0);
            assertEquals("[true, false, true]", "[" + options.isSelected(0) + ", " + options.isSelected(1) + ", " + options.isSelected(2) + "]");
            Phone.command(CANCEL);
            open(129);
            assertEquals(12, ((Gauge) ((Form) Phone.current()).get(0)).getValue());
            Phone.command(CANCEL);
            close();
            open(126, 135);
            assertEquals(40, ((Gauge) ((Form) Phone.current()).get(0)).getValue());
            Phone.command(CANCEL);

            // This load goes through the proxy set above. The server text stored under 274 shows
            // up as the query's "k" parameter, and the server field shows up as the X-Online-Host
            // header.
            app.load("http://127.0.0.1:18310/a", false, false, null, null);
            Phone.waitFor(() -> seen[0] != null);
            assertTrue(seen[0], seen[0].endsWith("&k=alpha.beta.gamma"));
            assertEquals("pages.invalid:8080", seen[1]);
            // the load ends (the 404 shows an error) before the next test starts a new phone
            Phone.waitFor(() -> Phone.current() instanceof Alert);
        } finally {
            // The server is stopped even when a check fails, which frees the port for a later run.
            proxy.stop(0);
        }
    }

    /** A key bound in Keys runs its action on the main screen; Cancel restores what was stored (before any OK, the start values), and an OK'd server key stays. */
    @Test
    public void boundKeysRunTheirActionsAndCancelRestoresWhatWasStored() throws Exception {
        // The wipe drops anything the other tests stored, since JUnit does not fix the test order.
        // The first Cancel then has to restore the start value of key 1.
        Phone.wipe();
        start();
        open(32);
        bind("1: " + Phone.text(12), Phone.text(23));
        Phone.command(CANCEL);
        open(32);
        // The entry still reads text(12) because Cancel undid the unsaved binding.
        assertTrue(Arrays.asList(Phone.items(Phone.current())).contains("1: " + Phone.text(12)));
        bind("1: " + Phone.text(12), Phone.text(23));
        bind("#5: " + Phone.text(10), Phone.text(11));
        Phone.command(OK);
        open(274);
        ((TextBox) Phone.current()).setString("one.two.three");
        Phone.command(OK);
        open(32);
        // This binding is never OK'd, so the Cancel below brings back key 7's start action,
        // text(19). The bindings for 1 and #5, stored by the earlier OK, stay.
        bind("7: " + Phone.text(19), Phone.text(10));
        assertTrue(Arrays.asList(Phone.items(Phone.current())).contains("7: " + Phone.text(10)));
        Phone.command(CANCEL);
        open(32);
        java.util.List<String> keys = Arrays.asList(Phone.items(Phone.current()));
        assertTrue(keys.toString(), keys.contains("1: " + Phone.text(23)) && keys.contains("#5: " + Phone.text(11))
                && keys.contains("7: " + Phone.text(19)));
        Phone.command(CANCEL);
        open(274);
        // The server text OK'd between the two visits to Keys survives the Cancel in Keys.
        assertEquals("one.two.three", ((TextBox) Phone.current()).getString());
        Phone.command(CANCEL);
        close();

        // By now close() has returned to the main screen, where key presses reach the bindings.
        // Key 1 is bound to text(23) and opens Settings, while pound then 5 opens the root menu.
        press(Canvas.KEY_NUM1);
        Phone.waitFor(() -> Phone.text(9).equals(Phone.current().getTitle()));
        close();
        press(Canvas.KEY_POUND, Canvas.KEY_NUM5);
        Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
    }

    /** UP/DOWN change only the digit under the cursor (wrapping), the right soft key saves into the palette and the renderer. */
    @Test
    public void colourPickerEditsOneDigitAndTheListSavesCancelsAndResets() throws Exception {
        start();
        open(319);
        Phone.select("2." + Phone.text(321));
        // The wait is for a canvas other than the main screen, which is the picker.
        Phone.waitFor(() -> Phone.current() instanceof Canvas && Phone.current() != AppState.app);
        Canvas picker = (Canvas) Phone.current();
        int up = picker.getKeyCode(Canvas.UP), down = picker.getKeyCode(Canvas.DOWN);
        int left = picker.getKeyCode(Canvas.LEFT), right = picker.getKeyCode(Canvas.RIGHT);
        // The code -7 is sent as the right soft key, which saves the colour and returns to the
        // colour list.
        press(up, left, down, right, right, up, -7);
        Phone.waitFor(() -> Phone.text(319).equals(Phone.current().getTitle()));
        assertEquals(0x11000F, AppContext.palette[1]);
        assertEquals(0x11000F, Renderer.colorTable[1]);
        // The list's OK stores the palette, so the later Cancel returns to this value.
        Phone.command(OK);
        open(319);
        Phone.select("2." + Phone.text(321));
        Phone.waitFor(() -> Phone.current() instanceof Canvas && Phone.current() != AppState.app);
        // One UP on the leftmost digit turns 0x11000F into 0x21000F, as the check below shows.
        press(up, -7);
        Phone.waitFor(() -> Phone.text(319).equals(Phone.current().getTitle()));
        assertEquals(0x21000F, Renderer.colorTable[1]);
        Displayable list = Phone.current();
        // The text(363) command resets the entry to the default palette, and the renderer shows
        // that at once.
        Phone.command(Phone.text(363));
        Phone.waitFor(() -> Phone.current() != list);
        assertEquals(AppContext.defaultPalette[1], Renderer.colorTable[1]);
        // Cancel on the list drops both the 0x21000F edit and the reset. It brings back 0x11000F,
        // the value stored by the last OK, and returns to Settings.
        Phone.command(CANCEL);
        Phone.waitFor(() -> Phone.text(9).equals(Phone.current().getTitle()));
        assertEquals(0x11000F, Renderer.colorTable[1]);
    }

    @Test
    public void trafficFormShowsTheFiguresAndClearZeroesThem() throws Exception {
        start();
        // The counters are set directly. Below, 150000 bytes shows as 146 KB (150000 / 1024 =
        // 146.48, truncated), while 2000 stays in bytes.
        ImageScaler.bytesReceived = 150000;
        ImageScaler.bytesSent = 2000;
        open(32);
        // OK on Keys ends on the Settings menu, which toSettingsAndClose waits for before leaving
        // to the main screen.
        Phone.command(OK);
        toSettingsAndClose();
        open(127, 137);
        Form f = (Form) Phone.current();
        assertEquals("146 KB/2000 B", ((StringItem) f.get(1)).getText());
        // The clear command replaces the form with a new one, so the wait is for a different Form.
        Phone.command(Phone.text(150));
        Phone.waitFor(() -> Phone.current() != f && Phone.current() instanceof Form);
        assertEquals("0 B/0 B", ((StringItem) ((Form) Phone.current()).get(1)).getText());
        assertEquals(0, ImageScaler.bytesReceived);
        // a Cancel elsewhere brings back the settings, not the cleared figures
        Phone.command(Phone.text(149));
        close();
        open(32);
        Phone.command(CANCEL);
        toSettingsAndClose();
        open(127, 137);
        // Clearing is not undone by the Cancel in Keys.
        assertEquals("0 B/0 B", ((StringItem) ((Form) Phone.current()).get(1)).getText());
    }

    private static AppContext start() throws Exception {
        return Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
    }

    /** Opens Menu -> Settings -> the entry with this text id (from the main screen or the Settings menu). */
    private static void open(int id) throws Exception {
        // Text id 9 is the Settings submenu.
        open(9, id);
    }

    /** Opens Menu -> the submenu with text id menu -> its entry id, from the main screen or that submenu. */
    private static void open(int menu, int id) throws Exception {
        // From any other screen the caller must already be in the submenu, because only the main
        // screen goes through Menu (text 40) and the root menu (text 124).
        if (Phone.current() == AppState.app) {
            Phone.command(Phone.text(40));
            Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
            Phone.select(Phone.text(menu));
        }
        Phone.waitFor(() -> Phone.text(menu).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(id));
        // Each entry opens a screen titled with the entry's own text.
        Phone.waitFor(() -> Phone.text(id).equals(Phone.current().getTitle()));
    }

    /** Closes the submenu and the root menu. */
    private static void close() throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof List);
        // Close (text 130) is chosen twice, first in the submenu and then in the root menu.
        Phone.select(Phone.text(130));
        Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(130));
        Phone.waitFor(() -> Phone.current() == AppState.app);
    }

    private static void toSettingsAndClose() throws Exception {
        Phone.waitFor(() -> Phone.text(9).equals(Phone.current().getTitle()));
        close();
    }

    /** In the key list: binds the key whose entry reads keyEntry to the action labelled action. */
    private static void bind(String keyEntry, String action) throws Exception {
        Phone.select(keyEntry);
        Phone.waitFor(() -> Phone.text(148).equals(Phone.current().getTitle()));
        List actions = (List) Phone.current();
        // If action is not in the list, indexOf gives -1 and the selection call fails.
        actions.setSelectedIndex(Arrays.asList(Phone.items(actions)).indexOf(action), true);
        // The text(149) command confirms the choice and returns to the key list (text 32).
        Phone.command(Phone.text(149));
        Phone.waitFor(() -> Phone.text(32).equals(Phone.current().getTitle()));
    }

    private static void press(int... keys) throws Exception {
        for (int key : keys) {
            Phone.display().keyPressed(key);
        }
        boolean[] done = {false};
        // The serial call runs only after the display has handled the queued key events. Waiting
        // for it means the presses have taken effect before the test goes on.
        AppState.app.display.callSerially(() -> done[0] = true);
        Phone.waitFor(() -> done[0]);
    }
}
