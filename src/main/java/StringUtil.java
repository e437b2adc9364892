import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One static buffer is shared by all callers. createBuffer must run before writeByte, which fails
 * when no buffer exists.
 */
final class StringUtil {

    private static ByteArrayOutputStream buffer;

    // ─────────────────────────────────────────────────────────────
    // createBuffer(int capacity)
    // Allocates a reusable ByteArrayOutputStream of the given size.
    // ─────────────────────────────────────────────────────────────
    public static final void createBuffer(int size) {
        // Replaces any existing buffer and discards its contents.
        buffer = new ByteArrayOutputStream(size);
    }

    // ─────────────────────────────────────────────────────────────
    // releaseBuffer()
    // Closes + nulls the buffer, then hints at GC.
    // ─────────────────────────────────────────────────────────────
    public static final void releaseBuffer() {
        if (buffer != null) {
            try { buffer.close(); } catch (IOException ioe) {}
            buffer = null;
        }
        System.gc();
    }

    // ─────────────────────────────────────────────────────────────
    // bufferSize() → int
    // Returns the current byte count in the buffer, or -1 if absent.
    // ─────────────────────────────────────────────────────────────
    public static final int bufferSize() {
        // -1 means no buffer, as distinct from an empty one (0).
        return buffer == null ? -1 : buffer.size();
    }

    // ─────────────────────────────────────────────────────────────
    // bufferBytes() → byte[]
    // Returns a copy of the buffer contents, or null if absent.
    // ─────────────────────────────────────────────────────────────
    public static final byte[] bufferBytes() {
        return buffer == null ? null : buffer.toByteArray();
    }

    // ─────────────────────────────────────────────────────────────
    // writeByte(byte b)
    // Appends one byte to the active buffer.
    // ─────────────────────────────────────────────────────────────
    public static final void writeByte(byte b) {
        buffer.write(b);
    }

    // ─────────────────────────────────────────────────────────────
    // openStream(byte[] data) → InputStream
    // Wraps a byte array in an InputStream.
    // ─────────────────────────────────────────────────────────────
    public static final InputStream openStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    // ─────────────────────────────────────────────────────────────
    // toSafeName(String name) → String
    // Strips characters that are unsafe in filenames (punctuation,
    // symbols); spaces become a single underscore, never leading.
    // ─────────────────────────────────────────────────────────────
    public static final String toSafeName(String name) {
        if (name == null) return "";

        // The banned-character list is stored as a single string literal below.
        String banned =
            "!\"#$%&'*+,-./:;<=>?@[\\]^`{|}~\u007f\u0402\u201a\u201e\u2020\u2021\u20ac\u2030\u2039"
            + "\u2018\u2019\u201c\u2022?\u2122\u0459\u203a\u045a\u045c\u045b\u045f\u00a0\u00a4\u00a6\u00a7"
            + "\u00a9\u00ab\u00ac\u00ae\u00b0\u00b1\u2116\u00bb";

        StringBuffer buf = new StringBuffer();
        int len  = name.length();
        int blen = banned.length();

        for (int i = 0; i < len; i++) {
            char ch     = name.charAt(i);
            boolean ok  = true;

            for (int j = 0; j < blen; j++) {
                if (ch == banned.charAt(j)) { ok = false; break; }
            }

            if (ok) {
                if (ch == ' ') {
                    if (buf.length() > 0 && buf.charAt(buf.length() - 1) != '_') {
                        buf.append('_');
                    }
                } else {
                    buf.append(ch);
                }
            }
        }

        return new String(buf);
    }

    // ─────────────────────────────────────────────────────────────
    // baseName(String path) → String
    // Returns the portion of the path after the last '/'.
    // ─────────────────────────────────────────────────────────────
    public static final String baseName(String path) {
        // Without '/', the whole string is returned. A trailing '/' gives "". For example,
        // "a/b/c.png" gives "c.png".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ─────────────────────────────────────────────────────────────
    // firstSegment(String path) → String
    // Returns the first path component including the trailing '/'.
    // If there is no '/', returns the whole string.
    // ─────────────────────────────────────────────────────────────
    public static final String firstSegment(String path) {
        int slash = path.indexOf('/');
        // For example, "dir/sub/x" gives "dir/".
        return slash == -1 ? path : path.substring(0, slash + 1);
    }

    // ─────────────────────────────────────────────────────────────
    // parentPath(String path) → String
    // Returns everything up to and including the last '/' before
    // the final character.  Returns "" for null / empty input.
    // ─────────────────────────────────────────────────────────────
    public static final String parentPath(String path) {
        if (path == null || path.length() < 1) return "";
        // Searching from the second-last char ignores a trailing '/'. For example, "a/b/" and
        // "a/b" both give "a/", while "abc" and "/" give "".
        int lastSlash = path.lastIndexOf('/', path.length() - 2);
        return path.substring(0, lastSlash + 1);
    }

    // ─────────────────────────────────────────────────────────────
    // siteRoot(String url) → String
    // Returns the scheme and host of the URL, without the path.
    // ─────────────────────────────────────────────────────────────
    public static final String siteRoot(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return slash == -1 ? url : url.substring(0, slash);
    }

    // ─────────────────────────────────────────────────────────────
    // stripExtension(String path) → String
    // Removes the file extension.  If no '.' present, returns path
    // unchanged.
    // ─────────────────────────────────────────────────────────────
    public static final String stripExtension(String path) {
        // The last '.' counts. For example, "x/photo.big.png" gives "x/photo.big".
        int dot = path.lastIndexOf('.');
        return dot == -1 ? path : path.substring(0, dot);
    }

    // ─────────────────────────────────────────────────────────────
    // directoryOf(String path) → String
    // Returns everything up to and including the last '/'.
    // ─────────────────────────────────────────────────────────────
    public static final String directoryOf(String path) {
        // Without '/', this returns "".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    // ─────────────────────────────────────────────────────────────
    // endsWithChar(String s, char c) → boolean
    // ─────────────────────────────────────────────────────────────
    public static final boolean endsWithChar(String s, char c) {
        // An empty string gives false.
        return s.length() > 0 && s.charAt(s.length() - 1) == c;
    }

    // ─────────────────────────────────────────────────────────────
    // startsWithChar(String s, char c) → boolean
    // ─────────────────────────────────────────────────────────────
    public static final boolean startsWithChar(String s, char c) {
        return s.length() > 0 && s.charAt(0) == c;
    }

    // ─────────────────────────────────────────────────────────────
    // stripQuery(String path) → String
    // Removes the query string (everything from '?' onward).
    // ─────────────────────────────────────────────────────────────
    public static final String stripQuery(String path) {
        int q = path.indexOf('?');
        // For example, "a.htm?x=1" gives "a.htm".
        return q == -1 ? path : path.substring(0, q);
    }

    // ─────────────────────────────────────────────────────────────
    // contains(String s, char c) → boolean
    // ─────────────────────────────────────────────────────────────
    public static final boolean contains(String s, char c) {
        return s.indexOf(c) != -1;
    }
}
