/*
 * Sends one request to the page server over HttpConnection, optionally through a proxy host and
 * with a form body, and turns the answer into a page. fetch() builds the address from the target
 * url and an access key, sends the request, and hands the response stream to read(). read() walks
 * the server's records with ProtocolReader and packs text, links, images, forms and controls into
 * the page's byte layout while collecting decoded images. Progress goes through setMode() into a
 * static field shared with the rest of the program, and close() releases the connection and stream
 * whether or not the exchange fails.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * One transaction with the page server: asks it for an address and fills a page from its answer.
 */
public final class Settings {

    public static String cacheKey;
    public static char[] cachedData;
    public static char[] text;
    public static boolean utf8, cp1251;
    public static int offset, fileSize;
    /**
     * Joined with '.' to form the access key when the constructor is given no key.
     */
    public static String primaryToken, secondaryToken;
    public static String startUrl = "";
    public static String currentFolder = "/";
    public static Object cachedEntries;

    /**
     * Checked before each record in read(); once it is set, reading stops and the page is left not
     * ready.
     */
    public boolean cancelled;

    private final Page page;
    private final String server, key, proxyHost;
    private HttpConnection connection;
    private InputStream input;
    /**
     * Empty until a failed fetch() stores the exception's text here.
     */
    private String result = "";

    /** For the browser owner; server, key and proxyHost override the stored settings when not null. */
    public Settings(AppContext owner, Page page, String server, String key, String proxyHost) {
        this.page = page;
        this.server = server;
        this.key = key;
        this.proxyHost = proxyHost;
    }

    /** The browser's transaction state: 1 asking, 2 reading, 8 done. */
    public final void setMode(int mode) {
        // A static field, so every instance shares the mode.
        AppContext.mode = mode;
    }

    public final String getResult() {
        return result;
    }

    /**
     * Asks the server for url (a keep-alive ping when url is null), posting postData when post is
     * set. A probe neither keeps the received bytes for saving nor is it shown.
     */
    public final void fetch(String postData, boolean post, boolean probe, String url) throws IOException {
        setMode(1);
        // The key comes from the constructor first, then from primaryToken.secondaryToken, and is
        // the empty string when no token is set.
        String k = key != null ? key : (primaryToken == null ? "" : primaryToken + "." + secondaryToken);
        // A null url sends only the keep-alive query "?ka=1"; the url and the key are both encoded
        // with Page.encode().
        String address = (server != null ? server : ImageScaler.proxyUrl)
                + (url == null ? "?ka=1" : "?u=" + Page.encode(url)) + "&k=" + Page.encode(k);
        String proxy = proxyHost != null ? proxyHost : (AppState.useProxy ? AppState.proxyHost : "");
        String host = address.substring(address.indexOf("//") + 2);
        host = host.substring(0, host.indexOf('/'));
        try {
            // Through a proxy, the request goes to httpPrefix plus the proxy plus the part of the
            // address after the host, and the X-Online-Host header below names the real host; the
            // final true asks for timeout exceptions.
            connection = (HttpConnection) Connector.open(proxy.equals("") ? address
                    : AppState.httpPrefix + proxy + address.substring(address.indexOf(host) + host.length()),
                    Connector.READ_WRITE, true);
            if (!proxy.equals("")) {
                connection.setRequestProperty("X-Online-Host", host);
            }
            if (!ImageScaler.userAgent.equals("")) {
                connection.setRequestProperty("User-Agent", ImageScaler.userAgent);
            }
            // Sent traffic is counted as a fixed 200 bytes plus the address length.
            ImageScaler.bytesSent += 200 + address.length();
            if (post) {
                // getBytes() uses the platform's default encoding. The method and headers must be
                // set before openOutputStream(), while the connection is still in its setup state.
                byte[] body = postData.getBytes();
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
                ImageScaler.bytesSent += body.length;
            }
            setMode(2);
            input = connection.openInputStream();
            BufferedTrackingStream in = new BufferedTrackingStream(input, !probe);
            // A probe passes a null page, so read() consumes the answer without building anything.
            read(in, probe ? null : page);
            // Received traffic is the bytes read plus a fixed 150.
            ImageScaler.bytesReceived += in.bytesRead + 150;
        } catch (IOException e) {
            // The text is kept for getResult() and the exception still reaches the caller; close()
            // runs either way.
            result = e.toString();
            throw e;
        } finally {
            close();
        }
    }

    /** Fills the page from a server answer; a null page only reads the answer through. */
    public final void read(InputStream in, Page page) throws IOException {
        ProtocolReader reader = new ProtocolReader(in, true);
        reader.readHeader();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Vector images = new Vector();
        // Index of the most recent form record, -1 before any form; each control is tagged with
        // it.
        int form = -1;
        // Each record's separator picks its case, and records of any other type are read and
        // dropped.
        while (reader.hasMore && !cancelled) {
            TokenReader t = reader.readRecord();
            char type = t.separator;
            switch (type) {
            case 'A':
                if (page != null) {
                    page.url = t.value;
                }
                break;
            case 'T':
            case 'L':
                out.write(type);
                if (type == 'T') {
                    // A 'T' record carries an extra zero byte after its type, which 'L' does not.
                    out.write(0);
                }
                writeChars(out, t.charBuffer, 0, t.charCount);
                break;
            case 'D':
                out.write('D');
                out.writeShort(0);
                break;
            case 'I': {
                int width = t.columnNumber, height = t.depth;
                String alt = new String(t.charBuffer, 0, t.charCount);
                // The image file follows the record in the stream, bufferPos bytes long, and must
                // be read fully before the next record.
                byte[] file = new byte[t.bufferPos];
                t.input.readFully(file);
                Image image = null;
                try {
                    image = Image.createImage(file, 0, file.length);
                } catch (Exception e) {
                    // When the platform cannot decode the bytes, RawImage is tried and its pixels
                    // become an opaque RGB image; if that fails too, the image stays null.
                    try {
                        RawImage raw = new RawImage();
                        raw.decode(file, 0, file.length);
                        image = Image.createRGBImage(raw.pixels, raw.width, raw.height, false);
                    } catch (Exception e2) {
                    }
                }
                out.write('I');
                // A decoded image supplies its own size; otherwise the record's columnNumber and
                // depth are used.
                out.writeShort(image != null ? image.getWidth() : width);
                out.writeShort(image != null ? image.getHeight() : height);
                // The index is taken before addElement(), so it equals the image's position in
                // page.images, null entries included.
                out.writeShort(images.size());
                out.write(0);
                writeChars(out, alt.toCharArray(), 0, alt.length());
                out.writeShort(file.length);
                out.write(file);
                images.addElement(image);
                break;
            }
            case 'F': {
                form++;
                byte[] action = t.text.getBytes("UTF-8");
                out.write('F');
                out.writeShort(action.length);
                // write() keeps only the low 8 bits of count.
                out.write(t.count);
                out.write(action);
                if (page != null) {
                    page.forms.addElement(new Object[] {t.text, new Boolean(t.count == 1)});
                }
                break;
            }
            case 'x':
            case 'p':
            case 'h':
            case 'u':
            case 's': {
                String name = t.title;
                ListModel model;
                String[] values = null;
                if (type == 's') {
                    boolean multiple = t.flagged;
                    int count = t.version;
                    String[] labels = new String[count];
                    boolean[] selected = new boolean[count];
                    values = new String[count];
                    // The option records are read even for a null page, so the reader stays in
                    // step with the stream.
                    for (int i = 0; i < count; i++) {
                        TokenReader o = reader.readRecord();
                        values[i] = o.title;
                        labels[i] = o.author;
                        selected[i] = o.flagged;
                    }
                    model = new ListModel(labels, selected, multiple);
                } else {
                    model = new ListModel(new String[] {t.author}, null, false);
                }
                if (page != null) {
                    out.write(type);
                    // The short is the control's index in page.controls, taken before the control
                    // is added.
                    out.writeShort(page.controls.size());
                    page.controls.addElement(new Object[] {new Character(type), name, model, values, new Integer(form)});
                }
                break;
            }
            }
        }
        if (page != null) {
            page.data = bytes.toByteArray();
            page.images = new Image[images.size()];
            images.copyInto(page.images);
            page.imageCount = page.images.length;
            page.title = reader.title;
            // A cancelled read still stores what was read, but marks the page as not ready.
            page.ready = !cancelled;
        }
        // Not reached when reading throws, so the mode then stays at its last value.
        setMode(8);
    }

    /** Writes count chars from off as a two-byte length and UTF-8, as the page's records hold text. */
    static void writeChars(DataOutputStream out, char[] chars, int off, int count) throws IOException {
        // Each char takes at most 3 UTF-8 bytes, plus 2 for the length, so 4 chars need at most 14
        // bytes; encodeChars() returns how many it wrote.
        byte[] utf = new byte[count * 3 + 2];
        out.write(utf, 0, ImageScaler.encodeChars(chars, off, count, utf, 0, true));
    }

    public final void close() {
        try {
            // Closes the stream before its connection, then clears both so that a second close()
            // does nothing.
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        input = null;
        connection = null;
    }
}
