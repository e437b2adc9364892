/*
 * Bundles the public, mutable state a reader works on (stream, byte and char buffers, position
 * counters and document fields) so that one instance can be cleared with reset() and reused.
 */
import java.io.DataInputStream;

/**
 * Holds the mutable state of a reader; reset() clears it for reuse.
 */
public final class TokenReader {

    public short tagId;
    public String tagName;
    public DataInputStream input;
    public int bufferPos;
    public int charCount;
    /**
     * Allocated once. reset() leaves it in place, so the same 512-char array is reused.
     */
    public char[] charBuffer = new char[512];
    public char separator = '-';
    public byte[] buffer;
    public int columnNumber;
    public int depth;
    public String text;
    public int count;
    public String fileName;
    public String title;
    public String author;
    public boolean ready;
    public short version;
    public boolean flagged;
    public String value;
    public int lineNumber;
    public short tagType;
    public char currentChar;
    public boolean inBlock;

    public final void reset() {
        input = null;
        separator = '-';
        tagId = 0;
        tagName = null;
        buffer = null;
        columnNumber = 0;
        depth = 0;
        text = null;
        count = 0;
        fileName = null;
        title = null;
        author = null;
        version = 0;
        ready = false;
        flagged = false;
        lineNumber = 0;
        tagType = 0;
        bufferPos = 0;
        value = null;
        inBlock = false;
        // Assigned after separator is restored, so currentChar becomes '-'.
        currentChar = separator;
    }
}
