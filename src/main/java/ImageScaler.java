/*
 * Holds the program's texts, stored settings, colours, bookmarks and download history, plus
 * helpers for scaling images, UTF-8, dates and addresses. Texts are read lazily from /texts.txt
 * and picked by line number. Each stored item is one record in a record store of its own, written
 * with DataOutputStream and read back field by field in the same order, so a writer and its reader
 * must change together. Settings, colours and bookmarks are written by the save methods and read
 * back at start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The program's texts, its stored settings, colours, bookmarks and history, and small helpers.
 */
public final class ImageScaler {

    public static BrowserMidlet midletRef;

    public static String versionName = "1.0";
    public static boolean staticBuild = true;

    /** The light is switched through the Nokia DeviceControl API; it also has levels. */
    public static boolean useDeviceControl;

    public static int layoutMode = 0;
    public static long probeWindow = 3000;
    public static String helpUrl = "http://localhost/";
    public static String userAgent = "";
    /**
     * Defaults to the first default server; replaced by the stored value.
     */
    public static String proxyUrl = "http://" + AppState.defaultServers[0] + "/";
    /**
     * Joined by refreshHost into the key sent to the page server.
     */
    public static String hostPart1, hostPart2, hostPart3;
    public static long bytesReceived, bytesSent;
    public static Vector bookmarks = new Vector();

    /**
     * Index i is line i of /texts.txt.
     */
    private static String[] texts;

    public static final String text(int id) {
        if (texts == null) {
            Vector lines = new Vector();
            byte[] data = loadBytes("/texts.txt", -1);
            char[] chars = new char[data.length];
            int n = decodeChars(data, 0, data.length, chars, 0);
            int start = 0;
            // Runs one past the end so the last line counts even without a newline; "a\nb" gives
            // "a" and "b", and a trailing newline adds an empty last line.
            for (int i = 0; i <= n; i++) {
                if (i == n || chars[i] == '\n') {
                    lines.addElement(new String(chars, start, i - start));
                    start = i + 1;
                }
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        // An unknown id gives an empty text.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static final String text(int id, String arg) {
        String s = text(id);
        int i = s.indexOf("%s");
        // Only the first %s is replaced; "x%sy" with "z" gives "xzy". A text without %s gets the
        // argument added at its end.
        return i == -1 ? s + arg : s.substring(0, i) + arg + s.substring(i + 2);
    }

    /** Reads a resource; size is its length, or -1 to read it whole. */
    public static final byte[] loadBytes(String name, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A missing resource or a read error leaves the bytes read so far, possibly none.
        try {
            InputStream in = ImageScaler.class.getResourceAsStream(name);
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (Exception e) {
        }
        byte[] data = out.toByteArray();
        // The result is cut or zero-padded to the size: asking for 4 when 3 bytes were read gives
        // the 3 bytes and a zero.
        if (size >= 0 && data.length != size) {
            byte[] sized = new byte[size];
            System.arraycopy(data, 0, sized, 0, Math.min(size, data.length));
            data = sized;
        }
        return data;
    }

    // ---- Stored settings ---------------------------------------------

    /** What was last stored in the record store, or null when nothing was. */
    private static DataInputStream readRecord(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Each store holds one record, with id 1, the first id a new store hands out.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String store, ByteArrayOutputStream bytes) {
        try {
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Record 1 is overwritten when it exists, else added; failures are dropped.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** An unset host part is stored empty and read back unset, so the key box shows nothing. */
    private static String orNull(String s) {
        return s.equals("") ? null : s;
    }

    public static final void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // readSettings reads these fields in this exact order, with the traffic totals last so
        // they can be skipped.
        try {
            out.writeUTF(orEmpty(hostPart1));
            out.writeUTF(orEmpty(hostPart2));
            out.writeUTF(orEmpty(hostPart3));
            out.writeUTF(proxyUrl);
            out.writeUTF(AppState.proxyHost);
            out.writeUTF(AppState.proxy);
            out.writeBoolean(AppState.useProxy);
            out.writeBoolean(AppState.useCache);
            out.writeBoolean(AppState.useNetwork);
            out.writeBoolean(AppState.useFileLog);
            out.writeBoolean(Backlight.backlightEnabled);
            out.writeBoolean(Backlight.keepAliveEnabled);
            out.writeInt(Backlight.keepAliveInterval);
            out.writeInt(Backlight.timeoutMinutes);
            out.writeInt(Backlight.lightLevel);
            for (int i = 0; i < 10; i++) {
                out.writeInt(AppContext.digitIndexes[i]);
                out.writeInt(AppContext.sharpIndexes[i]);
            }
            out.writeLong(bytesReceived);
            out.writeLong(bytesSent);
            out.writeInt(DownloadScreen.receivedBytes);
            out.writeInt(DownloadScreen.sentBytes);
        } catch (IOException e) {
        }
        writeRecord("settings", bytes);
    }

    /** Loads the stored settings and traffic totals; with nothing stored, the start values are stored for Cancel. */
    public static final void loadSettings() {
        // On first run the start values are stored, so discardChanges always finds a record.
        if (!readSettings(true)) {
            saveSettings();
        }
    }

    /** Restores the settings as they were last saved; the traffic totals run on. */
    public static final void discardChanges() {
        readSettings(false);
    }

    private static boolean readSettings(boolean totals) {
        DataInputStream in = readRecord("settings");
        if (in == null) {
            return false;
        }
        try {
            // A record that ends early keeps the values read so far and defaults for the rest, and
            // the method still returns true.
            hostPart1 = orNull(in.readUTF());
            hostPart2 = orNull(in.readUTF());
            hostPart3 = orNull(in.readUTF());
            proxyUrl = in.readUTF();
            AppState.proxyHost = in.readUTF();
            AppState.proxy = in.readUTF();
            AppState.useProxy = in.readBoolean();
            AppState.useCache = in.readBoolean();
            AppState.useNetwork = in.readBoolean();
            AppState.useFileLog = in.readBoolean();
            Backlight.backlightEnabled = in.readBoolean();
            Backlight.keepAliveEnabled = in.readBoolean();
            Backlight.keepAliveInterval = in.readInt();
            Backlight.timeoutMinutes = in.readInt();
            Backlight.lightLevel = in.readInt();
            for (int i = 0; i < 10; i++) {
                AppContext.digitIndexes[i] = in.readInt();
                AppContext.sharpIndexes[i] = in.readInt();
            }
            // When false, the traffic totals keep running rather than going back to their stored
            // values.
            if (totals) {
                bytesReceived = in.readLong();
                bytesSent = in.readLong();
                DownloadScreen.receivedBytes = in.readInt();
                DownloadScreen.sentBytes = in.readInt();
            }
        } catch (IOException e) {
        }
        // The server key is rebuilt from the host parts just read.
        refreshHost();
        return true;
    }

    public static final void saveColors() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < AppContext.palette.length; i++) {
                out.writeInt(AppContext.palette[i]);
            }
        } catch (IOException e) {
        }
        writeRecord("colors", bytes);
    }

    /** Restores the saved palette, or the default one when none was saved. */
    public static final void discardColors() {
        // Starts from the defaults, so a short record leaves its missing entries at their default
        // colours.
        int[] colors = new int[AppContext.defaultPalette.length];
        System.arraycopy(AppContext.defaultPalette, 0, colors, 0, colors.length);
        DataInputStream in = readRecord("colors");
        if (in != null) {
            try {
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = in.readInt();
                }
            } catch (IOException e) {
            }
        }
        AppContext.palette = colors;
        resizeColors(AppContext.styles.length);
    }

    /** Makes the renderer's colour table of the given size from the palette; the page is drawn again in it. */
    public static final void resizeColors(int count) {
        int[] table = new int[count];
        // A table longer than the palette gets zero in its extra entries; one shorter keeps the
        // palette's first entries.
        System.arraycopy(AppContext.palette, 0, table, 0, Math.min(count, AppContext.palette.length));
        // Both names refer to the same table, so the screen and the renderer draw with the same
        // colours.
        AppContext.styles = table;
        Renderer.colorTable = table;
        if (AppState.app != null) {
            AppState.app.imageCache = null;
        }
    }

    /** Entries are {url, title, icon bytes or null, Byte kind, folder label}. */
    public static final void saveBookmarks() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(bookmarks.size());
            for (int i = 0; i < bookmarks.size(); i++) {
                Object[] entry = (Object[]) bookmarks.elementAt(i);
                byte[] icon = (byte[]) entry[2];
                out.writeUTF((String) entry[0]);
                out.writeUTF((String) entry[1]);
                // A missing icon is stored as length -1, which loadBookmarks reads back as null.
                out.writeInt(icon == null ? -1 : icon.length);
                if (icon != null) {
                    out.write(icon);
                }
                out.writeByte(((Byte) entry[3]).byteValue());
                out.writeUTF((String) entry[4]);
            }
        } catch (IOException e) {
        }
        writeRecord("bookmarks", bytes);
    }

    public static final void loadBookmarks() {
        DataInputStream in = readRecord("bookmarks");
        if (in == null) {
            return;
        }
        Vector v = new Vector();
        try {
            // A read error keeps the entries read so far; the list is replaced even then.
            for (int n = in.readInt(); n > 0; n--) {
                Object[] entry = new Object[5];
                entry[0] = in.readUTF();
                entry[1] = in.readUTF();
                int len = in.readInt();
                if (len >= 0) {
                    byte[] icon = new byte[len];
                    in.readFully(icon);
                    entry[2] = icon;
                }
                entry[3] = new Byte(in.readByte());
                entry[4] = in.readUTF();
                v.addElement(entry);
            }
        } catch (IOException e) {
        }
        bookmarks = v;
    }

    /** Fills DownloadScreen.history with the saved address and path pairs. */
    public static final void loadHistory() {
        DataInputStream in = readRecord("history");
        if (in == null) {
            return;
        }
        try {
            // Adds to the existing vector, so DownloadScreen.history must exist before this is
            // called.
            for (int n = in.readInt(); n > 0; n--) {
                DownloadScreen.history.addElement(in.readUTF());
            }
        } catch (IOException e) {
        }
    }

    public static final void saveHistory() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Vector history = DownloadScreen.history;
        try {
            out.writeInt(history.size());
            for (int i = 0; i < history.size(); i++) {
                out.writeUTF((String) history.elementAt(i));
            }
        } catch (IOException e) {
        }
        writeRecord("history", bytes);
    }

    /** The three host parts make the key sent to the page server; an empty part means no key. */
    public static final void refreshHost() {
        // Example: parts "a", "b" and "c" give primary "a.b" and secondary "c"; any missing part
        // clears both.
        if (orEmpty(hostPart1).equals("") || orEmpty(hostPart2).equals("") || orEmpty(hostPart3).equals("")) {
            Settings.primaryToken = null;
            Settings.secondaryToken = null;
        } else {
            Settings.primaryToken = hostPart1 + "." + hostPart2;
            Settings.secondaryToken = hostPart3;
        }
    }

    // ---- Helpers -----------------------------------------------------

    /** Scales the image to w by h pixels; a size of 0 follows the other one, keeping the ratio. */
    public static final Image scale(Image src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        // A zero size is derived from the other: a 200 by 100 image scaled to height 50 gets width
        // 100.
        if (w == 0) {
            w = Math.max(1, sw * h / sh);
        }
        if (h == 0) {
            h = Math.max(1, sh * w / sw);
        }
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest-neighbour sampling: output pixel x takes source column x * sw / w, and
                // rows likewise.
                out[y * w + x] = in[(y * sh / h) * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    public static final int readShort(byte[] data, int index) {
        // Big-endian and unsigned, 0 to 65535.
        return ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }

    /** Decodes UTF-8 bytes into chars and returns the number of chars. */
    public static final int decodeChars(byte[] in, int off, int len, char[] out, int outOff) {
        int end = off + len;
        int n = outOff;
        while (off < end) {
            int b = in[off++] & 0xFF;
            if (b < 0x80) {
                out[n++] = (char) b;
            } else if (b < 0xE0 && off < end) {
                out[n++] = (char) (((b & 0x1F) << 6) | (in[off++] & 0x3F));
            } else if (off + 1 < end) {
                out[n++] = (char) (((b & 0x0F) << 12) | ((in[off] & 0x3F) << 6) | (in[off + 1] & 0x3F));
                off += 2;
            } else {
                break;
            }
        }
        return n - outOff;
    }

    /**
     * Encodes chars as UTF-8 and returns the number of bytes written; with a length prefix the
     * bytes are preceded by their count in two bytes.
     */
    public static final int encodeChars(char[] in, int off, int len, byte[] out, int outOff, boolean lengthPrefix) {
        int n = lengthPrefix ? outOff + 2 : outOff;
        for (int i = off; i < off + len; i++) {
            char c = in[i];
            // Char 0 takes the two-byte branch and becomes 0xC0 0x80, as in Java's modified UTF-8.
            if (c > 0 && c < 0x80) {
                out[n++] = (byte) c;
            } else if (c < 0x800) {
                out[n++] = (byte) (0xC0 | (c >> 6));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            } else {
                out[n++] = (byte) (0xE0 | (c >> 12));
                out[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        if (lengthPrefix) {
            out[outOff] = (byte) ((n - outOff - 2) >> 8);
            out[outOff + 1] = (byte) (n - outOff - 2);
        }
        // The count includes the two prefix bytes: "ab" with a prefix writes 00 02 'a' 'b' and
        // returns 4.
        return n - outOff;
    }

    public static final String formatDate(long time) {
        if (time == 0) {
            return "-";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        // Calendar months start at 0, hence the + 1; the time is shown in the default time zone.
        return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
                + " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Gives an address a scheme when it has none; a page link's "0:" prefix is dropped. */
    public static final String normalizeUrl(String url) {
        url = url.trim();
        if (url.startsWith(Page.LINK_PREFIX)) {
            url = url.substring(2);
        }
        if (url.indexOf("://") == -1 && !url.startsWith("sms:") && !url.startsWith("tel:")) {
            // An address with no scheme gets AppState.httpPrefix; sms: and tel: addresses are kept
            // as they are.
            return AppState.httpPrefix + url;
        }
        return url;
    }

    public static final String getSystemProperty(String name) {
        String value = System.getProperty(name);
        // An unset property gives an empty string.
        return value == null ? "" : value;
    }
}
