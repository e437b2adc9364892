import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

public class BacklightTest {

    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        Phone.wipe();
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (out) {
                    out.write(b);
                }
            }
        }, true));
        app = Phone.start("--impl", "org.microemu.cldc.file.FileSystem");
    }

    /** Opens Menu -> menu -> item and returns its form. */
    private static Form open(int menu, int item) throws Exception {
        Phone.command(Phone.text(40));
        Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(menu));
        Phone.waitFor(() -> Phone.text(menu).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(item));
        Phone.waitFor(() -> Phone.current() instanceof Form);
        return (Form) Phone.current();
    }

    /** Sets the form's gauge and box, presses OK and goes back to the main screen. */
    private static void apply(Form f, int gauge, int value, boolean enabled) throws Exception {
        ((Gauge) f.get(gauge)).setValue(value);
        ((ChoiceGroup) f.get(f.size() - 1)).setSelectedIndex(0, enabled);
        Phone.command(Phone.text(154));
        Phone.waitFor(() -> !(Phone.current() instanceof Form));
        Phone.select(Phone.text(130));
        Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(130));
        Phone.waitFor(() -> Phone.current() == app);
    }

    private static String lights() {
        synchronized (out) {
            return out.toString().replaceAll("(?m)^(?!DeviceControl).*\r?\n", "");
        }
    }

    @Test
    public void keepAlivePingsThePageServerEveryIntervalUntilUnchecked() throws Exception {
        standin.PageServer server = standin.PageServer.start(18901);
        try {
            ImageScaler.proxyUrl = "http://127.0.0.1:18901/";
            apply(open(126, 135), 0, 10, true);
            Phone.waitFor(() -> standin.PageServer.keepAlivePings.get() == 1);
            long first = System.currentTimeMillis();
            Phone.waitFor(() -> standin.PageServer.keepAlivePings.get() == 2);
            long gap = System.currentTimeMillis() - first;
            assertTrue("pinged after " + gap + " ms", gap > 8000 && gap < 12000);
            apply(open(126, 135), 0, 10, false);
            Thread.sleep(10500);
            assertEquals(2, standin.PageServer.keepAlivePings.get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void lightGoesOnOnlyOnAChangeAndEachSwitchOnRestartsTheOffTimer() throws Exception {
        Form f = open(9, 129);
        ((Gauge) f.get(1)).setValue(40);
        apply(f, 0, 1, true);
        // OK switched it on; the main screen (a canvas) finds it on already.
        assertEquals("DeviceControl.setLights 0 40\n", lights());
        Field pending = Backlight.class.getDeclaredField("offTask");
        pending.setAccessible(true);
        PollTask first = (PollTask) pending.get(null);
        // A canvas shown while lit keeps it lit one more timeout, on a new timer.
        first.run();
        PollTask second = (PollTask) pending.get(null);
        assertNotSame(first, second);
        assertFalse(first.cancel());
        second.run();
        assertEquals("DeviceControl.setLights 0 40\nDeviceControl.setLights 0 0\n", lights());
        Phone.command(Phone.text(40));
        Phone.waitFor(() -> Phone.text(124).equals(Phone.current().getTitle()));
        Phone.select(Phone.text(130));
        Phone.waitFor(() -> Phone.current() == app);
        assertEquals("DeviceControl.setLights 0 40\nDeviceControl.setLights 0 0\nDeviceControl.setLights 0 40\n", lights());
    }
}
