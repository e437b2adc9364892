import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkRulesTest {

    private static AppContext app;
    private static File c;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.wipe();
        app = Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
        c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    }

    /** Opens c/ in the file browser (it starts at the drives or at the folder it last showed) and waits for its worker. */
    private static void openFolder() throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof List && Phone.current().getTitle().matches("c/|" + Phone.text(237)));
        if (!"c/".equals(Phone.current().getTitle())) {
            Thread.sleep(200);
            Phone.select("c/");
        }
        Phone.waitFor(() -> "c/".equals(Phone.current().getTitle()) && AppState.app.state.navigator.worker == null);
    }

    private static Object[] entry(int i) {
        return (Object[]) ImageScaler.bookmarks.elementAt(i);
    }

    @Test
    public void importReadsFavParameterIconFileAndDropsAnEntryWithoutTitle() throws Exception {
        byte[] icon = ImageScaler.loadBytes("/pic.png", -1);
        Files.write(new File(c, "ic.png").toPath(), icon);
        String a = "<DT><img src=\"";
        Files.write(new File(c, "in.htm").toPath(), ("<DL><p>\n"
                + a + "ic.png\" /><A HREF=\"http://a/\" a>A</A><PARAM NAME=\"fav\" VALUE=\"2:news\">\n"
                + a + "ic.png\" /><A HREF=\"http://untitled/\" a></A><PARAM NAME=\"fav\" VALUE=\"1:x\">\n"
                + a + "no.png\" /><A HREF=\"http://b/\" a>B</A><PARAM NAME=\"fav\" VALUE=\"3:gone\">\n"
                + "<DT><A HREF=\"http://c/\" ADD_DATE=\"1\">C</A><PARAM NAME=\"fav\" VALUE=\"1\">\n"
                + "<DT><A HREF=\"http://d/\">D</A><PARAM NAME=\"fav\" VALUE=\"x:y\">\n</DL>").getBytes("UTF-8"));
        Phone.display().setCurrent(app);
        Phone.waitFor(() -> Phone.current() == app);
        Phone.command(Phone.text(53));
        openFolder();
        Phone.select("in.htm");
        Phone.waitFor(() -> Phone.current() instanceof Alert);

        assertEquals(4, ImageScaler.bookmarks.size());
        assertArrayEquals(new Object[] {"http://a/", "A", null, new Byte((byte) 2), "news"},
                new Object[] {entry(0)[0], entry(0)[1], null, entry(0)[3], entry(0)[4]});
        assertArrayEquals(icon, (byte[]) entry(0)[2]);
        // The entry without a title is left out and lends nothing to the next one; kind 3 has no label.
        assertArrayEquals(new Object[] {"http://b/", "B", null, new Byte((byte) 3), ""}, entry(1));
        // A value without ":label" puts the bookmark at the top ("/"); a value that is no digit is kind 0.
        assertArrayEquals(new Object[] {"http://c/", "C", null, new Byte((byte) 1), "/"}, entry(2));
        assertArrayEquals(new Object[] {"http://d/", "D", null, new Byte((byte) 0), "y"}, entry(3));
    }

    @Test
    public void colorsSavedAsColFileLoadBackIntoTheList() throws Exception {
        Phone.display().setCurrent(app);
        Phone.waitFor(() -> Phone.current() == app);
        Phone.command(Phone.text(40));
        Phone.waitFor(() -> Phone.current() instanceof List);
        Phone.select(Phone.text(9));
        Phone.waitFor(() -> Phone.text(9).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(319));
        Phone.waitFor(() -> Phone.text(319).equals(Phone.current().getTitle()));
        int[] saved = AppContext.palette.clone();

        Phone.command(Phone.text(277));
        openFolder();
        Phone.command(Phone.text(242));
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("mine");
        Phone.command(Phone.text(149));
        Phone.waitFor(() -> Phone.current() instanceof List && Phone.items(Phone.current()).length == 2);
        byte[] file = Files.readAllBytes(new File(c, "mine.col").toPath());
        assertEquals(saved.length * 3, file.length);
        assertEquals(saved[1], (file[3] & 0xff) << 16 | (file[4] & 0xff) << 8 | file[5] & 0xff);

        Phone.command(Phone.text(151));
        Phone.waitFor(() -> Phone.text(319).equals(Phone.current().getTitle()));
        // the page drawn in another background (picker: UP, right soft key) first
        Phone.select("1." + Phone.text(320));
        Phone.waitFor(() -> Phone.current() instanceof Canvas);
        Phone.display().keyPressed(((Canvas) Phone.current()).getKeyCode(Canvas.UP));
        Phone.display().keyPressed(-7);
        Phone.waitFor(() -> Phone.text(319).equals(Phone.current().getTitle()) && AppContext.palette[0] != saved[0]);
        Image screen = Image.createImage(app.getWidth(), app.getHeight());
        app.paint(screen.getGraphics());
        // a file shorter than the list sets the colours it holds, and the next file still loads
        Files.write(new File(c, "short.col").toPath(), new byte[] {0x12, 0x34, 0x56, 0x78});
        Phone.command(Phone.text(278));
        openFolder();
        Phone.select("short.col");
        Phone.waitFor(() -> Phone.text(319).equals(Phone.current().getTitle()) && AppContext.palette[0] == 0x123456);
        AppContext.palette[1] = 0x123456;
        Phone.command(Phone.text(278));
        openFolder();
        Phone.select("mine.col");
        Phone.waitFor(() -> Phone.text(319).equals(Phone.current().getTitle()) && AppContext.palette[1] == saved[1]);
        assertArrayEquals(saved, AppContext.palette);
        int[] shown = new int[1];
        Image swatch = ((List) Phone.current()).getImage(1);
        swatch.getRGB(shown, 0, 1, 8, 8, 1, 1);
        assertEquals(saved[1], shown[0] & 0xffffff);
        app.paint(screen.getGraphics());
        screen.getRGB(shown, 0, 1, app.getWidth() - 1, app.getHeight() - 1, 1, 1);
        assertEquals(saved[0], shown[0] & 0xffffff);
    }
}
