import java.io.InputStream;

/**
 * File operations on the platform's file API; the path is set first and the other calls act on it.
 */
public interface FileAccess {

    /**
     * Sets the path that all other path-based calls act on.
     */
    public abstract void setPath(String path);

    public abstract String getPath();

    public abstract String[] listRoots();

    public abstract String[] list();

    public abstract boolean exists();

    public abstract long fileSize();

    public abstract long directorySize(boolean includeHidden);

    public abstract long availableSize();

    public abstract long totalSize();

    public abstract boolean isHidden();

    public abstract boolean canWrite();

    public abstract void setHidden(boolean hidden);

    public abstract void setWritable(boolean writable);

    /** The id of the text naming the kind of the entry at the path. */
    public abstract int typeStringId();

    public abstract boolean mkdir();

    public abstract boolean rename(String newName);

    public abstract boolean delete();

    public abstract boolean copy(String source, String destination);

    public abstract boolean move(String source, String destination);

    public abstract byte[] readAll();

    public abstract boolean write(byte[] data);

    /**
     * Writes length bytes of data starting at offset.
     */
    public abstract boolean write(byte[] data, int offset, int length);

    public abstract InputStream openInputStream();

    /** The size of a gzip file's content, read from its trailer. */
    public abstract long uncompressedSize();

    public abstract InputStream openGzipStream();

    public abstract boolean isIncludeHidden();

    public abstract void setIncludeHidden(boolean includeHidden);
}
