import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the program in the headless emulator and works its screens the way a user does. */
final class Phone {

    /** Starts BrowserMidlet with the given emulator options (e.g. "--impl", a class) and waits for its main screen. */
    static AppContext start(String... options) throws Exception {
        // Four fixed flags, then the options, then the MIDlet class last: with "--impl" and a
        // class that makes 7 entries.
        String[] args = new String[options.length + 5];
        args[0] = "--appclassloader";
        args[1] = "system";
        // Record stores kept in files are what lets saved settings outlive stop() and a second
        // start() in the same JVM.
        args[2] = "--rms";
        args[3] = "file";
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = "BrowserMidlet";
        // Cleared first so the wait below cannot be satisfied by the app of an earlier run.
        AppState.app = null;
        Headless.main(args);
        waitFor(() -> AppState.app != null && current() == AppState.app);
        return AppState.app;
    }

    /** Forgets what earlier runs stored (record stores and phone files), for a test that needs a new phone. */
    static void wipe() {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        // standin.files must be set, because a null path makes the File constructor throw
        // NullPointerException.
        delete(new java.io.File(System.getProperty("standin.files")));
    }

    private static void delete(java.io.File f) {
        // listFiles gives null for a plain or missing file, which ends the recursion. Children go
        // first because a folder must be empty to be deleted. Failed deletes are ignored.
        java.io.File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Closes the program as its Exit command does, saving what it keeps. */
    static void stop() throws Exception {
        AppState.app.midlet.destroyApp(true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().clean();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(AppState.app.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        // Polls every 20 ms for up to 20 seconds; the error names the screen shown at the timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; showing " + describe(current()));
            }
            Thread.sleep(20);
        }
    }

    static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
    }

    /** Fires the command with this label on the screen shown now. */
    static void command(String label) throws Exception {
        Displayable d = current();
        // getCommands is not public, hence reflection. Only the first command whose label equals
        // the given one is fired.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Chooses the item with this text in the list shown now. */
    static void select(String item) throws Exception {
        // Throws ClassCastException when the screen shown is not a List.
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).equals(item)) {
                // Selected before firing so the handler sees this item as the chosen one.
                l.setSelectedIndex(i, true);
                // A List whose select command was never changed holds null here. An implicit List
                // then sends SELECT_COMMAND, so that is fired instead.
                Field f = List.class.getDeclaredField("selCommand");
                f.setAccessible(true);
                Command c = (Command) f.get(l);
                display().commandAction(c == null ? List.SELECT_COMMAND : c, l);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + describe(l));
    }

    static String[] items(Displayable d) {
        List l = (List) d;
        String[] s = new String[l.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = l.getString(i);
        }
        return s;
    }

    static String text(int id) {
        return ImageScaler.text(id);
    }
}
