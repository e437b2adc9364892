/*
 * Starts the program and handles the platform's pause, resume and exit calls. The first startApp
 * finds the file API and the Nokia light API, builds the main screen, then loads settings, colours
 * and bookmarks and shows it; later calls only mark the screen unpaused. Pausing and exiting store
 * the settings, and the download history too when AppState.pausing is set and a history exists.
 */
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: finds the phone's file and light APIs, loads what is stored and shows the main screen.
 */
public final class BrowserMidlet extends MIDlet {

    public Display display;
    private AppContext app;

    protected final void startApp() {
        // A resume after a pause keeps everything as it was.
        if (app != null) {
            app.paused = false;
            return;
        }
        display = Display.getDisplay(this);
        ImageScaler.midletRef = this;
        AppState.platform = detectPlatform();
        AppState.progressCounter = 1;
        // The Nokia light API is never used on the Siemens file platform.
        ImageScaler.useDeviceControl = AppState.platform != 2 && hasClass("com.nokia.mid.ui.DeviceControl");
        app = new AppContext(this, new AppState());
        // The colours are read after the screen exists, since resizeColors clears its cached image
        // through AppState.app.
        ImageScaler.loadSettings();
        ImageScaler.discardColors();
        ImageScaler.loadBookmarks();
        AppState.setDisplay(app);
        // The keep-alive setting comes from the settings just loaded.
        if (Backlight.keepAliveEnabled) {
            Backlight.setKeepAlive(true);
        }
    }

    /** 3 JSR-75, 2 Siemens, 1 Motorola: the first file API whose connection answers; else 4, RMS. */
    private static int detectPlatform() {
        String[] types = {"javax.microedition.io.file.FileConnection", "com.siemens.mp.io.file.FileConnection",
            "com.motorola.io.FileConnection"};
        // Tries JSR-75 first, then Siemens, then Motorola; missing classes, empty root lists and
        // refused connections all fall to the next level.
        for (int level = 3; level > 0; level--) {
            try {
                String root;
                if (level == 3) {
                    // The emulator answers file:// even without JSR-75; this property says it is there.
                    if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                        continue;
                    }
                    Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
                    root = (String) roots.nextElement();
                } else if (level == 2) {
                    root = (String) com.siemens.mp.io.file.FileSystemRegistry.listRoots().nextElement();
                } else {
                    root = com.motorola.io.FileSystemRegistry.listRoots()[0];
                }
                Connection c = Connector.open("file:///" + root, Connector.READ);
                // types[3 - level] maps level 3 to JSR-75, 2 to Siemens and 1 to Motorola.
                boolean answers = Class.forName(types[3 - level]).isInstance(c);
                c.close();
                if (answers) {
                    return level;
                }
            } catch (Throwable t) {
            }
        }
        return 4;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    protected final void pauseApp() {
        app.paused = true;
        save();
    }

    public final void destroyApp(boolean unconditional) {
        save();
        Backlight.setKeepAlive(false);
        app.timer.cancel();
    }

    private void save() {
        ImageScaler.saveSettings();
        // The history is written once per set flag, then the flag is cleared.
        if (AppState.pausing && DownloadScreen.history != null) {
            ImageScaler.saveHistory();
            AppState.pausing = false;
        }
    }
}
