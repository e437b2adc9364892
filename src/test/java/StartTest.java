/*
 * Checks that the Menu command (text 40) opens a root menu listing exactly Network, Page, Tools,
 * Settings and Close in that order. It then checks that Close, chosen first in Tools and then in
 * the root menu, leads back to the main screen instance that start() returned.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void menuOpensRootMenuAndCloseReturns() throws Exception {
        AppContext app = Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
        Phone.command(Phone.text(40));
        Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.List);
        assertArrayEquals(new String[] {"Network", "Page", "Tools", "Settings", "Close"}, Phone.items(Phone.current()));
        Phone.select("Tools");
        Phone.waitFor(() -> Phone.current().getTitle().equals("Tools"));
        Phone.select("Close");
        Phone.waitFor(() -> Phone.current().getTitle().equals("Menu"));
        Phone.select("Close");
        Phone.waitFor(() -> Phone.current() == app);
        assertSame(app, Phone.current());
    }
}
