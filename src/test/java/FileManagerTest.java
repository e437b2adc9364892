/*
 * Drives the emulator's file manager end to end over a real host folder that the emulator exposes
 * as drive c/. Before each test the folder is seeded with a text file, a hidden file, a gzip file
 * and a picture. Each helper fires a command or selects an item, then blocks until the expected
 * screen is current, so each step acts on the screen the previous one led to. The first test
 * covers listing, new folder, copy, move, details, permissions, delete, the picture viewer and
 * opening files as pages. The second checks that a paste into the same folder and a refused name
 * change nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The file manager (Menu -> Tools -> File manager) on the emulator's JSR-75 files (root c/). */
public class FileManagerTest {

    /**
     * Host folder backing drive c/; the manager lists what is written here, and assertions read
     * results back from it.
     */
    File c;
    AppContext app;

    @Before
    public void start() throws Exception {
        // Resets the emulator's stored state before each test.
        Phone.wipe();
        // With the path stack empty, the manager opens on the drive list rather than on a folder
        // left from an earlier test, which the title check below relies on.
        AppState.pathStack.removeAllElements();
        c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        c.mkdirs();
        // "Hello\nworld" is 11 bytes, the size the details screen reports later.
        Files.write(new File(c, "a.txt").toPath(), "Hello\nworld".getBytes());
        // A dot-named file, listed only after the command with text 309.
        Files.write(new File(c, ".hidden").toPath(), new byte[1]);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz);
        // Nine Cyrillic letters at two UTF-8 bytes each plus the newline give 19 bytes
        // uncompressed, the size expected once the file is opened.
        out.write("Привет\nмир".getBytes("UTF-8"));
        out.close();
        Files.write(new File(c, "t.gz").toPath(), gz.toByteArray());
        ImageIO.write(new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB), "png", new File(c, "p.png"));
        // The FileSystem implementation gives the MIDlet JSR-75 access to the filesystem folder
        // under the user's home.
        app = Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
        openFileManager(Phone.text(237));
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void browsesEditsViewsPicturesAndOpensTextAsPage() throws Exception {
        // The drive list must offer c/, the folder created above.
        assertTrue(Arrays.asList(Phone.items(Phone.current())).contains("c/"));
        go("c/", "c/");
        // Dot-named files are left out of a listing until command 309 is fired.
        assertFalse(sorted().contains(".hidden"));
        command(309, "c/");
        assertTrue(sorted().contains(".hidden"));
        // Command 235 asks for a new folder name; OK creates the folder and opens it as c/docs/.
        on("..", 235);
        type("docs", "c/docs/");
        go("..", "c/");
        // Command 232 copies, so a.txt ends up in both folders; command 233 on p.png moves it,
        // leaving c/ without it.
        on("a.txt", 232);
        paste("docs/");
        go("..", "c/");
        on("p.png", 233);
        paste("docs/");
        assertTrue(new File(c, "a.txt").exists() && new File(c, "docs/a.txt").exists());
        assertFalse(new File(c, "p.png").exists());
        // Details of the parent entry: the form's fourth item reads text 244, where a file's reads
        // text 223.
        on("..", 183);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals(Phone.text(244), ((StringItem) ((Form) Phone.current()).get(3)).getText());
        // Command 155 leaves the details form and returns to the listing.
        command(155, "c/docs/");
        // Command 236 renames; afterwards b.txt stands where a.txt was.
        on("a.txt", 236);
        type("b.txt", "c/docs/");
        assertEquals(Arrays.asList("..", "b.txt", "p.png"), sorted());

        on("b.txt", 183);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Form details = (Form) Phone.current();
        // The size is the byte count followed by text 158: 11 for "Hello\nworld".
        assertEquals("11" + Phone.text(158), ((StringItem) details.get(1)).getText());
        assertEquals(Phone.text(223), ((StringItem) details.get(3)).getText());
        ((ChoiceGroup) details.get(2)).setSelectedIndex(1, true);
        // With the second choice checked, OK (149) clears the owner's write permission on the host
        // file.
        command(149, "c/docs/");
        assertFalse(Files.getPosixFilePermissions(new File(c, "docs/b.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));

        // Delete asks in an Alert; the file still exists before each answer, so 153 keeps it and
        // only 152 removes it.
        for (int answer : new int[] {153, 152}) {
            on("b.txt", 182);
            Phone.waitFor(() -> Phone.current() instanceof Alert);
            assertTrue(new File(c, "docs/b.txt").exists());
            command(answer, "c/docs/");
        }
        assertEquals(Arrays.asList("..", "p.png"), sorted());
        assertFalse(new File(c, "docs/b.txt").exists());

        on("p.png", 301);
        // Command 301 on p.png opens the picture viewer.
        Phone.waitFor(() -> Phone.current() instanceof ImageViewCanvas);
        Canvas viewer = (Canvas) Phone.current();
        // The viewer first centres the picture, so offsetX starts at half the screen width; LEFT
        // scrolls it past the centre, and FIRE brings it back.
        int centre = viewer.getWidth() / 2;
        Phone.waitFor(() -> field(viewer, "offsetX") == centre);
        Phone.display().keyPressed(viewer.getKeyCode(Canvas.LEFT));
        Phone.waitFor(() -> field(viewer, "offsetX") > centre);
        Phone.display().keyPressed(viewer.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> field(viewer, "offsetX") == centre);
        // The '*' key scales the picture until its width fits the screen width.
        Phone.display().keyPressed('*');
        Phone.waitFor(() -> field(viewer, "imageWidth") <= viewer.getWidth());
        // Key code -6 closes the viewer and returns to the folder list.
        Phone.display().keyPressed(-6);
        Phone.waitFor(() -> Phone.current() instanceof List);

        go("..", "c/");
        // Command 299 on the gzip file opens its uncompressed text as a page.
        openText("t.gz", 299);
        // With true, parseRecords returns the page's texts, here one per line of the file.
        assertEquals(Arrays.asList("Привет", "мир"), AppState.parseRecords(0, app.page.data, true, Integer.MAX_VALUE));
        assertEquals(19, Settings.fileSize);
        // Going through the menu again reopens the manager on the last folder, c/, not on the
        // drive list.
        openFileManager("c/");
        // Command 362 opens a plain text file the same way.
        openText("a.txt", 362);
        assertEquals(Arrays.asList("Hello", "world"), AppState.parseRecords(0, app.page.data, true, Integer.MAX_VALUE));
    }

    @Test
    public void pastingWhereTheFileIsOrAFailedNewFolderKeepsFiles() throws Exception {
        go("c/", "c/");
        on("a.txt", 233);
        // Passing null pastes without changing folder, so the moved a.txt lands in the folder it
        // came from.
        paste(null);
        on("a.txt", 235);
        // A name containing a slash is refused and the box stays; 155 then returns to c/ without
        // any folder created.
        type("x/y", null);
        command(155, "c/");
        on("a.txt", 232);
        paste(null);
        // Unchanged contents and listing show that neither paste nor the refused folder left
        // anything behind.
        assertEquals("Hello\nworld", new String(Files.readAllBytes(new File(c, "a.txt").toPath())));
        assertEquals(Arrays.asList("..", "a.txt", "p.png", "t.gz"), sorted());
    }

    /** Menu -> Tools -> File manager, which opens on the drives or the last folder. */
    private static void openFileManager(String title) throws Exception {
        // Text 40 opens the menu list, where Tools is chosen.
        Phone.command(Phone.text(40));
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.select("Tools");
        Phone.waitFor(() -> "Tools".equals(Phone.current().getTitle()));
        // Text 136 is the Tools entry that starts the file manager; go waits for the given title.
        go(Phone.text(136), title);
    }

    private static void command(int text) throws Exception {
        Phone.command(Phone.text(text));
    }

    /** Fires a command and waits for a new screen with this title (a folder's list). */
    private static void command(int text, String title) throws Exception {
        // The previous screen is kept so the wait cannot succeed on a screen that was already
        // showing with the same title.
        Object before = Phone.current();
        command(text);
        // The wait also requires the navigator's worker to be null, so the next step does not act
        // while it is set.
        Phone.waitFor(() -> Phone.current() != before && title.equals(Phone.current().getTitle())
                && AppState.app.state.navigator.worker == null);
    }

    private static void go(String item, String title) throws Exception {
        Object before = Phone.current();
        Phone.select(item);
        Phone.waitFor(() -> Phone.current() != before && title.equals(Phone.current().getTitle())
                && AppState.app.state.navigator.worker == null);
    }

    /** Fires a command on an item of the folder shown. */
    private static void on(String item, int text) throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof List);
        List l = (List) Phone.current();
        // For a missing label, indexOf gives -1, which List.setSelectedIndex rejects with an
        // exception, failing the test at this step.
        l.setSelectedIndex(Arrays.asList(Phone.items(l)).indexOf(item), true);
        command(text);
    }

    /** Types into the name box and presses OK; title null: the name is refused and the box stays. */
    private static void type(String s, String title) throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox) Phone.current();
        box.setString(s);
        // With a title, OK must lead to that folder; without one, OK is pressed and, once the
        // worker is null, the same box must still be current.
        if (title != null) {
            command(149, title);
        } else {
            command(149);
            Phone.waitFor(() -> AppState.app.state.navigator.worker == null);
            assertTrue(Phone.current() == box);
        }
    }

    /** Closes the "open the target folder" note, opens the folder (null: stays) and pastes. */
    private static void paste(String folder) throws Exception {
        // The target is built before any navigation: currentPath "c/" plus "docs/" gives
        // "c/docs/", while null keeps "c/".
        String at = AppState.currentPath + (folder == null ? "" : folder);
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        // Dismisses the Alert that copy and move show before the listing returns.
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.waitFor(() -> Phone.current() instanceof List);
        if (folder != null) {
            go(folder, at);
        }
        // Command 234 pastes, and the wait lasts until the target folder's listing is back.
        command(234, at);
    }
    private void openText(String item, int text) throws Exception {
        on(item, text);
        // Done when the app is current and ready, and its page is titled with the opened file's
        // name.
        Phone.waitFor(() -> Phone.current() == app && app.ready && item.equals(app.page.getTitle()));
    }

    private static java.util.List<String> sorted() {
        String[] items = Phone.items(Phone.current());
        // Natural String order puts ".." and dot names before letters, so expected lists start
        // with "..".
        Arrays.sort(items);
        return Arrays.asList(items);
    }

    private static int field(Object o, String name) throws Exception {
        // Reads a private int field by reflection; getDeclaredField searches only the object's own
        // class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }
}
