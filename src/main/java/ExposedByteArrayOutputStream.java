import java.io.ByteArrayOutputStream;

/**
 * Enhanced ByteArrayOutputStream that exposes the internal buffer directly.
 */
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

    public ExposedByteArrayOutputStream() {
    }

    public ExposedByteArrayOutputStream(int initialSize) {
        super(initialSize);
    }

    /** Gets direct access to the internal byte buffer. */
    public final byte[] getBuffer() {
        return buf;
    }
}
