/*
 * Reads a binary stream: an optional version byte in the constructor, a fixed header through
 * readHeader, and then one record per readRecord call. Each record begins with a type byte that
 * selects which fields follow. Every call fills and returns the same TokenReader, reset first, so
 * callers must use a record before asking for the next. hasMore turns false at end of stream or on
 * a 'Q' record. A 'C' record sets a flag that is passed on to the next text record and then
 * cleared.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ProtocolReader {
    // ── Public fields read by callers ─────────────────────────────
    public int  version;
    public int  tableOffset;
    /**
     * Set by '1', '2' and '3' records, not by the header.
     */
    public int  dataOffset;
    public int  fileSize;
    public int  entryCount;
    public int  itemCount;
    public int  itemLimit;
    public int  widthHint;
    public int  stride;
    public int  heightHint;
    public int  columnCount;
    public byte mode;
    /**
     * Read from the header only when version exceeds 12; otherwise it is 65535.
     */
    public int  maxLength;
    public String title;

    // ── Sub-structures ────────────────────────────────────────────
    private TokenReader state    = new TokenReader();
    /**
     * Starts true and is cleared when the type byte cannot be read or a 'Q' record arrives.
     */
    public  boolean     hasMore  = true;

    // ── Stream variables ──────────────────────────────────────────
    private DataInputStream  input;
    /**
     * Kept so a '1' record can wrap the underlying stream and rebuild input on top of it.
     */
    private InputStream      source;
    /**
     * Reused by every 'S' record and handed out by reference, so the next 'S' record overwrites
     * the previous bytes.
     */
    private byte[]           intBuffer  = new byte[4];
    /**
     * Caps each length-prefixed string body at 1536 bytes.
     */
    private byte[]           readBuffer = new byte[1536];

    // ── Private state ─────────────────────────────────────────────
    // Set by a 'C' record, handed to the next text record, then cleared
    private boolean particleBreakFlag = false;

    // ─────────────────────────────────────────────────────────────
    // CONSTRUCTOR
    // ─────────────────────────────────────────────────────────────
    public ProtocolReader(InputStream stream, boolean readVersion) throws IOException {
        // When readVersion is false, version stays 0 and readHeader reads only the base fields.
        this.source = stream;
        this.input  = new DataInputStream(stream);
        if (readVersion) {
            version = input.readUnsignedByte();
        }
    }

    // ─────────────────────────────────────────────────────────────
    // readHeader
    // Reads the fixed-layout header.  Conditionally reads fields
    // based on the protocol version.
    // ─────────────────────────────────────────────────────────────
    public final void readHeader() throws IOException {
        // Field order and widths are fixed; DataInputStream reads each value big-endian.
        fileSize    = input.readInt();
        entryCount    = input.readUnsignedShort();
        input.readUnsignedShort();                  // skip reserved field
        itemCount     = input.readUnsignedShort();
        itemLimit     = input.readUnsignedShort();
        input.readUnsignedShort();                  // skip reserved field
        input.readInt();                            // skip reserved field
        widthHint        = input.readUnsignedShort();
        stride         = input.readUnsignedShort();
        tableOffset         = input.readUnsignedShort();
        input.readUnsignedShort();                  // skip reserved field
        heightHint       = input.readUnsignedShort();

        // For example, version 6 adds columnCount and mode and leaves maxLength at 65535; version
        // 13 also reads maxLength, and only versions above 19 skip one more 2-byte field.
        if (version > 4) {
            columnCount = input.readUnsignedShort();
        }
        if (version > 5) {
            mode = input.readByte();
        }
        if (version > 12) {
            maxLength = input.readUnsignedShort();
        } else {
            maxLength = 65535;
        }
        if (version > 19) {
            input.readUnsignedShort();             // skip extra field
        }

        title = input.readUTF();
    }

    // ─────────────────────────────────────────────────────────────
    // readEncodedLength
    // Reads a length-prefixed encoded string body into out and
    // returns the number of decoded characters.
    // ─────────────────────────────────────────────────────────────
    private int readEncodedLength(char[] out) throws IOException {
        // The prefix is a byte count; a body over the buffer size throws before any of it is read.
        // The result is the char count decodeChars reports.
        int length = input.readUnsignedShort();
        if (length > readBuffer.length) {
            throw new IOException();
        }
        input.readFully(readBuffer, 0, length);
        return ImageScaler.decodeChars(readBuffer, 0, length, out, 0);
    }

    // ─────────────────────────────────────────────────────────────
    // readRecord
    // Reads one record from the stream according to its type-byte.
    // Populates fields in the inner TokenReader and returns it.
    // ─────────────────────────────────────────────────────────────
    public final TokenReader readRecord() throws IOException {
        // The same object is reused on every call, so fields from the previous record must be
        // cleared first.
        state.reset();

        char type;
        try {
            // separator always receives the type char. If the byte cannot be read, the returned
            // state carries no other fields and hasMore is false.
            state.separator = type = (char)(input.readUnsignedByte());  // cast to char to match switch
        } catch (IOException ioe) {
            hasMore = false;
            return state;
        }

        // Wire the inner TokenReader to this stream (done every call)
        state.input = input;

        // Type chars without a case consume only the type byte and return with separator set.
        switch (type) {

            case '+':
                // The nested call resets state and reads the following record into it, so the
                // result carries that record's fields, and its separator, with ready set. For
                // example, '+' followed by 'A' gives value from the 'A' record and ready true.
                readRecord();     // recurse — ignore result (wrapper/envelope token)
                state.ready = true;
                break;

            case '0':
                state.lineNumber = input.readUnsignedByte();
                break;

            case '1':
                // state.input was assigned before this switch, so it still refers to the old
                // stream until the next call; every later read goes through the new wrapper.
                dataOffset = input.readInt();
                source = new LengthTrackedInputStream(source, 512);
                input  = new DataInputStream(source);
                break;

            case '2':
            case '3':
                dataOffset = input.readInt();
                break;

            case 'A':
                state.value = input.readUTF();
                break;

            case 'C':
                // Carries no payload; only the flag is set, to be passed to the next text record.
                particleBreakFlag = true;
                break;

            case 'D':
            case 'R':
                state.tagId = (short)(input.readUnsignedShort());
                break;

            case 'F':
                state.text = input.readUTF();
                state.count   = input.readUnsignedByte();
                state.fileName   = input.readUTF();
                // An empty file name is stored as null.
                if (state.fileName != null && state.fileName.length() == 0) {
                    state.fileName = null;
                }
                break;

            case 'I': {
                int col  = input.readUnsignedShort();
                int dep   = input.readUnsignedShort();
                int buf = input.readUnsignedShort();
                // The three shorts come before the string body on the wire, which is why they are
                // read into locals first.
                state.charCount = readEncodedLength(state.charBuffer);
                state.columnNumber    = col;
                state.depth    = dep;
                state.bufferPos   = buf;
                break;
            }

            case 'J':
                state.columnNumber = input.readUnsignedShort();
                state.depth  = input.readUnsignedShort();
                break;

            case 'K':
                state.columnNumber   = input.readUnsignedShort();
                state.depth   = input.readUnsignedShort();
                state.tagType = (short)(input.readUnsignedShort());
                break;

            case 'L':
            case 'P':
            case 'T':
            case 'W':
            case 'm':
                state.charCount = readEncodedLength(state.charBuffer);
                break;

            case 'M':
                state.value   = input.readUTF();
                state.tagName = input.readUTF();
                break;

            case 'N':
                state.tagName = input.readUTF();
                break;

            case 'O': {
                // The char is taken from 16 bits, followed by four reserved bytes.
                state.currentChar = (char) input.readUnsignedShort();
                input.readUnsignedShort();         // reserved
                input.readUnsignedShort();         // reserved
                break;
            }

            case 'Q':
                // End marker: hasMore goes false and nothing after it is read.
                hasMore = false;
                break;

            case 'S':
                input.readFully(intBuffer);
                state.buffer = intBuffer;
                break;

            case 'X': {
                int col  = input.readUnsignedByte();
                int dep   = input.readUnsignedByte();
                int buf = input.readUnsignedShort();
                state.columnNumber    = col;
                state.depth    = dep;
                state.bufferPos   = buf;
                break;
            }

            case 'Y':
                state.tagType = (short) input.readUnsignedByte();
                break;

            // Skips a block: 2 reserved bytes, then a 16-bit length n, then n bytes; skipping
            // fewer than n bytes throws.
            case '\\': {
                input.readUnsignedShort();         // skip reserved 16-bit
                int skip = input.readUnsignedShort();
                if (input.skipBytes(skip) < skip) {
                    throw new IOException();
                }
                break;
            }

            case 'a':
            case 'b':
            case 'c':
            case 'e':
            case 'h':
            case 'i':
            case 'o':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x':
                // The flag from a preceding 'C' goes to exactly one text record and is cleared
                // after it. For example, 'C', 'a', 'b' gives inBlock true for 'a' and false for
                // 'b'.
                state.inBlock = particleBreakFlag;
                switch (type) {
                    case 'a':
                    case 'b':
                    case 'e':
                    case 'h':
                    case 'i':
                    case 'p':
                    case 'u':
                    case 'x':
                        state.title  = input.readUTF();
                        state.author = input.readUTF();
                        break;
                    case 'c':
                    case 'r':
                        state.title   = input.readUTF();
                        state.author  = input.readUTF();
                        state.flagged = input.readByte() != 0;
                        break;
                    case 'o':
                        state.title   = input.readUTF();
                        state.author  = input.readUTF();
                        state.flagged = input.readByte() != 0;
                        break;
                    case 's':
                        state.title   = input.readUTF();
                        state.flagged = input.readByte() != 0;
                        // An 's' record has no author, and its version is a signed 16-bit value.
                        state.version = input.readShort();
                        break;
                }
                particleBreakFlag = false;
                break;

            case 'k':
                // Only one byte is read here, so currentChar ranges from 0 to 255.
                state.currentChar = (char)(input.readUnsignedByte());
                state.tagName     = input.readUTF();
                break;

            case 't':
                // A full 32-bit int, unlike the 16-bit bufferPos of 'I' and 'X' records.
                state.bufferPos = input.readInt();
                break;

            case 'y':
                state.tagType = (short)(input.readUnsignedShort());
                break;

            // Default: unknown record type — ignore
        }

        // This is the same TokenReader returned on every call.
        return state;
    }

}
