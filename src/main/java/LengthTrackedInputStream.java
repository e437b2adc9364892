import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * Inflates gzip or zlib data read from another stream and counts the bytes it delivers.
 */
public final class LengthTrackedInputStream extends InputStream {

    private static final int DEFAULT_BUFFER = 512;
    private static final int MAX_BUFFER = 8192;

    private final InputStream in;
    private final Inflater inflater;
    private final byte[] input;
    private final byte[] single = new byte[1];
    private boolean finished;
    private boolean closed;

    /** The number of inflated bytes returned so far. */
    public int length;

    /**
     * The size, when positive, only chooses the input buffer size (at most 8192 bytes); the
     * default is 512.
     */
    public LengthTrackedInputStream(InputStream in, int size) throws IOException {
        this.in = in;
        int bufferSize = DEFAULT_BUFFER;
        if (size > 0) {
            // For example, a size of 20000 gives 8192, and 0 or a negative size gives 512.
            bufferSize = size < MAX_BUFFER ? size : MAX_BUFFER;
        }
        input = new byte[bufferSize];
        // Adding 32 to the window bits lets the header decide between gzip and zlib.
        inflater = new Inflater(JZlib.MAX_WBITS + 32);
    }

    public final int read() throws IOException {
        // Masking gives 0..255, so a 0xFF byte is not mistaken for the -1 end marker.
        return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
    }

    /**
     * Fills the whole range unless the compressed data ends first; -1 only at the end.
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        if (off < 0 || len < 0 || off > b.length - len) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (finished) {
            return -1;
        }
        inflater.setOutput(b, off, len);
        // Loops until the range is full. Z_BUF_ERROR only means no progress until more input
        // arrives, so it is not treated as bad data.
        while (inflater.avail_out > 0) {
            if (inflater.avail_in == 0) {
                int n = in.read(input, 0, input.length);
                // The source ending before Z_STREAM_END means truncated data. This is an error,
                // not an end of stream.
                if (n == -1) {
                    throw new IOException("Unexpected end of compressed data");
                }
                inflater.setInput(input, 0, n, false);
            }
            int result = inflater.inflate(JZlib.Z_NO_FLUSH);
            if (result == JZlib.Z_STREAM_END) {
                finished = true;
                break;
            }
            if (result != JZlib.Z_OK && result != JZlib.Z_BUF_ERROR) {
                throw new IOException(inflater.msg == null ? "Bad compressed data" : inflater.msg);
            }
        }
        // next_out_index has moved past off by the bytes this call wrote.
        int n = inflater.next_out_index - off;
        // The stream can end in this call with nothing written. Only then is -1 returned, and
        // every later call also returns -1.
        if (n == 0 && finished) {
            return -1;
        }
        length += n;
        return n;
    }

    public final void close() throws IOException {
        if (!closed) {
            closed = true;
            inflater.end();
            in.close();
        }
    }
}
