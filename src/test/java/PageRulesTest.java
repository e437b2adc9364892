import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The rules pages rest on: the server stream (ProtocolReader), the page layout parseRecords reads, sortEntries. */
public class PageRulesTest {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /** A header of this version: entryCount 3, itemCount 4, itemLimit 5, hints 6..10, columnCount 11, mode 12, maxLength 300. */
    private void header(int version, String title) throws Exception {
        out.writeByte(version);
        out.writeInt(99);
        for (int v : new int[] {3, 0, 4, 5, 0, 0, 0, 6, 7, 8, 0, 9}) {
            out.writeShort(v);
        }
        if (version > 4) {
            out.writeShort(11);
        }
        if (version > 5) {
            out.writeByte(12);
        }
        if (version > 12) {
            out.writeShort(300);
        }
        if (version > 19) {
            out.writeShort(0);
        }
        out.writeUTF(title);
    }

    private void text(char type, String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        out.writeByte(type);
        out.writeShort(b.length);
        out.write(b);
    }

    private ProtocolReader reader() throws Exception {
        ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(bytes.toByteArray()), true);
        r.readHeader();
        return r;
    }

    @Test
    public void headerFieldsFollowTheVersion() throws Exception {
        header(20, "Tit\u00e9");
        text('T', "x");
        ProtocolReader r = reader();
        assertArrayEquals(new int[] {20, 99, 3, 4, 5, 6, 7, 8, 9, 11, 12, 300},
                new int[] {r.version, r.fileSize, r.entryCount, r.itemCount, r.itemLimit, r.widthHint, r.stride,
                    r.tableOffset, r.heightHint, r.columnCount, r.mode, r.maxLength});
        assertEquals("Tit\u00e9", r.title);
        assertEquals('T', r.readRecord().separator);

        bytes.reset();
        header(4, "Old");
        r = reader();
        assertArrayEquals(new int[] {0, 0, 65535}, new int[] {r.columnCount, r.mode, r.maxLength});
        assertEquals("Old", r.title);

        bytes.reset();
        header(12, "Mid");
        r = reader();
        assertArrayEquals(new int[] {11, 12, 65535}, new int[] {r.columnCount, r.mode, r.maxLength});
        assertEquals("Mid", r.title);
    }

    @Test
    public void recordsAreReadByType() throws Exception {
        header(20, "");
        out.writeByte('A');
        out.writeUTF("http://h/");
        text('L', "0:b\u0436");
        out.writeByte('D');
        out.writeShort(5);
        out.writeByte('F');
        out.writeUTF("http://h/go");
        out.writeByte(1);
        out.writeUTF("");
        out.writeByte('s');
        out.writeUTF("pick");
        out.writeByte(1);
        out.writeShort(2);
        out.writeByte('o');
        out.writeUTF("v");
        out.writeUTF("Label");
        out.writeByte(1);
        out.writeByte('Q');
        text('T', "after end");
        ProtocolReader r = reader();
        assertEquals("http://h/", r.readRecord().value);
        TokenReader t = r.readRecord();
        assertEquals("0:b\u0436", new String(t.charBuffer, 0, t.charCount));
        assertEquals(5, r.readRecord().tagId);
        t = r.readRecord();
        assertEquals("http://h/go 1 null", t.text + " " + t.count + " " + t.fileName);
        t = r.readRecord();
        assertEquals("pick true 2", t.title + " " + t.flagged + " " + t.version);
        t = r.readRecord();
        assertEquals("o v Label true", t.separator + " " + t.title + " " + t.author + " " + t.flagged);
        r.readRecord();
        assertFalse(r.hasMore);
    }

    @Test
    public void pageDataGivesPairsNamesFromAnOffsetAndUpToALimit() throws Exception {
        byte[] picture = {'B', 'M', 1, 2};
        header(20, "Page");
        out.writeByte('A');
        out.writeUTF("http://h/p");
        text('L', "0:http://h/a");
        text('T', "Alpha");
        text('T', "stray");
        out.writeByte('D');
        out.writeShort(0);
        out.writeByte('I');
        out.writeShort(8);
        out.writeShort(6);
        out.writeShort(picture.length);
        out.writeShort(3);
        out.writeBytes("alt");
        out.write(picture);
        out.writeByte('x');
        out.writeUTF("q");
        out.writeUTF("typed");
        text('L', "0:b");
        text('T', " Beta ");
        out.writeByte('Q');
        Phone.start();
        Page page = new Page();
        new Settings(null, page, null, null, null).read(new ByteArrayInputStream(bytes.toByteArray()), page);
        assertEquals("Page http://h/p", page.getTitle() + " " + page.getUrl());
        assertArrayEquals(picture, page.getImageData(0));

        Vector pairs = AppState.parseRecords(0, page.data, false, Integer.MAX_VALUE);
        assertEquals(2, pairs.size());
        assertArrayEquals(new String[] {"0:http://h/a", "Alpha"}, (String[]) pairs.elementAt(0));
        assertArrayEquals(new String[] {"0:b", "Beta"}, (String[]) pairs.elementAt(1));
        assertEquals("[Alpha, stray,  Beta ]", AppState.parseRecords(0, page.data, true, Integer.MAX_VALUE).toString());
        assertEquals("[Alpha]", AppState.parseRecords(0, page.data, true, 5).toString());

        int second = new String(page.data, "ISO-8859-1").indexOf("L\0\u00030:b");
        Vector fromOffset = AppState.parseRecords(second, page.data, false, Integer.MAX_VALUE);
        assertEquals(1, fromOffset.size());
        assertArrayEquals(new String[] {"0:b", "Beta"}, (String[]) fromOffset.elementAt(0));
    }

    @Test
    public void sortEntriesPutsFoldersFirstThenIgnoresCaseAndKeepsEqualsInOrder() {
        Vector v = new Vector();
        String[] names = {"b", "\u0436", "a", "A/", "\u0451", "B", "\u0435"};
        for (int i = 0; i < names.length; i++) {
            v.addElement(new String[] {String.valueOf(i), names[i]});
        }
        AppState.sortEntries(v, 0, v.size());
        StringBuffer order = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            order.append(((String[]) v.elementAt(i))[0]);
        }
        assertEquals("3205461", order.toString());
        // from a start other than 0: the entries before it stay, the rest is sorted
        v.insertElementAt(new String[] {"8", "y"}, 0);
        v.addElement(new String[] {"7", "B/"});
        AppState.sortEntries(v, 1, v.size());
        order.setLength(0);
        for (int i = 0; i < v.size(); i++) {
            order.append(((String[]) v.elementAt(i))[0]);
        }
        assertEquals("837205461", order.toString());
    }
}
