import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A page as the server sent it. data holds its records: a text is 'T', one byte, a two-byte length
 * and UTF-8; a link is 'L', a two-byte length and UTF-8 starting with LINK_PREFIX; a line break is
 * 'D' and two bytes; an image is 'I', seven bytes (width, height, number, flag) and two
 * length-prefixed blocks (alt text, file bytes); a form is 'F', a two-byte length, the method byte
 * and the action; a form control is its type letter and its two-byte number.
 */
public final class Page {

    public static final String LINK_PREFIX = "0:";

    public byte[] data = new byte[0];
    public Image[] images = new Image[0];
    public int imageCount;
    public Settings settings;

    String url = "";
    String title = "";
    boolean complete;
    boolean ready;

    /** Per control number: {Character type, String name, ListModel, String[] values, Integer form}. */
    final Vector controls = new Vector();

    /** Per form number: {String action, Boolean post}. */
    final Vector forms = new Vector();

    /** The number of the control being edited. */
    int editing = -1;

    public final String getUrl() {
        return url;
    }

    public final String getTitle() {
        return title;
    }

    /** A page opened from a file is complete: it needs no server and is not saved again. */
    public final boolean isComplete() {
        return complete;
    }

    public final boolean isReady() {
        return ready;
    }

    public final boolean isEmpty() {
        return data.length == 0;
    }

    /** The file bytes of image i, or null. */
    public final byte[] getImageData(int i) {
        for (int index = 0; index < data.length;) {
            int type = data[index];
            // The next index is taken before the match test, so a non-matching record is passed
            // over whole.
            int next = skip(index);
            // Width, height and number follow the type byte as two-byte fields, so the number is
            // at index + 5. The flag byte ends at index + 8, where the alt block starts.
            if (type == 'I' && ImageScaler.readShort(data, index + 5) == i) {
                int alt = index + 8;
                int block = alt + 2 + ImageScaler.readShort(data, alt);
                byte[] bytes = new byte[ImageScaler.readShort(data, block)];
                System.arraycopy(data, block + 2, bytes, 0, bytes.length);
                return bytes;
            }
            index = next;
        }
        return null;
    }

    /** The index of the record after the one at index. */
    final int skip(int index) {
        switch (data[index]) {
        case 'T':
            // Text has one extra byte before its length, so its header is four bytes.
            return index + 4 + ImageScaler.readShort(data, index + 2);
        case 'L':
            return index + 3 + ImageScaler.readShort(data, index + 1);
        case 'F':
            // The length covers only the action. The header is the type, the length and the method
            // byte, four bytes in all.
            return index + 4 + ImageScaler.readShort(data, index + 1);
        case 'I':
            int block = index + 8;
            block += 2 + ImageScaler.readShort(data, block);
            return block + 2 + ImageScaler.readShort(data, block);
        default:
            // Line breaks and form controls are the type byte and two bytes.
            return index + 3;
        }
    }

    /** Takes the edited list as the value of the control being edited. */
    public final void setList(ListModel list) {
        // The index is checked against the controls, and editing is reset either way. A stale
        // number therefore cannot overwrite another control later.
        if (editing >= 0 && editing < controls.size()) {
            ((Object[]) controls.elementAt(editing))[2] = list;
        }
        editing = -1;
        if (AppState.app != null) {
            AppState.app.update();
        }
    }

    /** The form's named fields as name=value pairs joined by '&', URL-encoded, with the pressed button. */
    final String formData(int form, int button) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < controls.size(); i++) {
            Object[] c = (Object[]) controls.elementAt(i);
            // Skips controls of other forms, unnamed controls, and every 'u' control except the
            // pressed one.
            if (((Integer) c[4]).intValue() != form || ((String) c[1]).length() == 0
                    || (((Character) c[0]).charValue() == 'u' && i != button)) {
                continue;
            }
            ListModel m = (ListModel) c[2];
            String[] values = (String[]) c[3];
            for (int k = 0; k < m.itemCount; k++) {
                // With no values the control holds a single text, and only its first label is
                // sent. Otherwise each checked option adds its own pair, so one name can repeat.
                if (values == null ? k == 0 : m.checked[k / 50][k % 50]) {
                    String value = values == null ? m.labels[0][0] : values[k];
                    b.append(b.length() > 0 ? "&" : "").append(encode((String) c[1])).append('=').append(encode(value));
                }
            }
        }
        return b.toString();
    }

    static String encode(String s) {
        // Three bytes per char is the most UTF-8 needs for one UTF-16 unit.
        byte[] bytes = new byte[s.length() * 3];
        int n = ImageScaler.encodeChars(s.toCharArray(), 0, s.length(), bytes, 0, false);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) {
            int c = bytes[i] & 0xFF;
            // Letters, digits and "-_.~" pass unchanged. Every other byte becomes %XX, so a space
            // becomes "%20".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) != -1) {
                b.append((char) c);
            } else {
                b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return b.toString();
    }
}
