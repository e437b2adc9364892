import com.siemens.mp.io.File;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Implements the FileAccess interface using Siemens file APIs.
 */
public final class SiemensFileHandle implements FileAccess {

    private String path;
    /**
     * At most one open connection; null after close or a failed open.
     */
    private FileConnection connection;
    /**
     * Read only by list(); directorySize takes its own flag.
     */
    private boolean includeHidden = false;

    public SiemensFileHandle() {
        path = "";
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Exceptions from close are dropped, so finally blocks can call this whether or not anything
     * is open.
     */
    public final void closeConnection() {
        try {
            if (connection == null) return;
            connection.close();
            connection = null;
        } catch (Exception e) {
        }
    }

    public final void openConnection(int mode) {
        try {
            // The previous connection is closed first. Any failure to open leaves connection null
            // for callers to test.
            closeConnection();
            connection = (FileConnection) Connector.open(
                    "file://" + path, mode);
        } catch (Exception e) {
            connection = null;
        }
    }

    public final void openForRead() {
        openConnection(Connector.READ);
    }

    /**
     * Returns -1 when the connection cannot be opened.
     */
    public final long availableSize() {
        long size = -1L;
        openForRead();
        if (connection != null) {
            size = connection.availableSize();
            closeConnection();
        }
        return size;
    }

    public final boolean canWrite() {
        boolean result = false;
        openForRead();
        if (connection != null) {
            result = connection.canWrite();
            closeConnection();
        }
        return result;
    }

    public final boolean delete() {
        // The WRITE connection only confirms that the path opens; the delete itself goes through
        // File.
        openConnection(Connector.WRITE);
        if (connection != null) {
            try {
                // The path is passed to File.delete without its leading character, and success is
                // a return value of 1.
                int result = File.delete(path.substring(1));
                return (result == 1);
            } catch (IOException e) {
                return false;
            } finally {
                closeConnection();
            }
        }
        // Reached only when the connection could not be opened.
        return false;
    }

    /**
     * The parameter, not the field, decides whether hidden entries count. Returns -1 on a failed
     * open or an IOException.
     */
    public final long directorySize(boolean includeHidden) {
        long size = -1L;
        openForRead();
        try {
            if (connection != null) {
                size = connection.directorySize(includeHidden);
            }
        } catch (IOException e) {
            size = -1L;
        } finally {
            closeConnection();
        }
        return size;
    }

    public final boolean exists() {
        boolean result = false;
        openForRead();
        if (connection != null) {
            result = connection.exists();
            closeConnection();
        }
        return result;
    }

    /**
     * Returns -1 for a failed open or an IOException from fileSize.
     */
    public final long fileSize() {
        long size = -1L;
        openForRead();
        try {
            if (connection != null) {
                size = connection.fileSize();
            }
        } catch (IOException e) {
            size = -1L;
        } finally {
            closeConnection();
        }
        return size;
    }

    public final boolean isHidden() {
        boolean result = false;
        openForRead();
        if (connection != null) {
            result = connection.isHidden();
            closeConnection();
        }
        return result;
    }

    /**
     * Returns -1 only when the connection cannot be opened.
     */
    public final long getLastModified() {
        long result = -1L;
        openForRead();
        if (connection != null) {
            result = connection.lastModified();
            closeConnection();
        }
        return result;
    }

    /**
     * Returns null both when the open fails and on an IOException; otherwise one entry per name
     * matched by "*".
     */
    public final String[] list() {
        String[] entries = null;
        openForRead();
        try {
            if (connection != null) {
                Vector list = new Vector();
                Enumeration e = connection.list("*", includeHidden);
                while (e.hasMoreElements()) {
                    list.addElement(e.nextElement());
                }
                // The array is sized only after the enumeration has been drained into the Vector.
                entries = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    entries[i] = (String) list.elementAt(i);
                }
            }
        } catch (IOException e) {
        } finally {
            closeConnection();
        }
        return entries;
    }

    /**
     * Uses the registry directly and touches neither path nor the connection.
     */
    public final String[] listRoots() {
        Vector entries = new Vector();
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            entries.addElement(e.nextElement());
        }
        String[] roots = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            roots[i] = (String) entries.elementAt(i);
        }
        return roots;
    }

    public final boolean mkdir() {
        boolean created = false;
        // mkdir opens with WRITE access. Any IOException, such as an existing target, gives false.
        openConnection(Connector.WRITE);
        try {
            if (connection != null) {
                connection.mkdir();
                created = true;
            }
        } catch (IOException e) {
            created = false;
        } finally {
            closeConnection();
        }
        return created;
    }

    /**
     * Reads the last 4 bytes but combines only the first three, little-endian: trailer bytes 0x10
     * 0x27 0x00 give 10000. Returns -1 when the file is under 4 bytes or cannot be opened or read.
     */
    public final long uncompressedSize() {
        long result;
        InputStream is = null;
        try {
            openForRead();
            long size = connection.fileSize();
            is = connection.openInputStream();
            long pos = size - 4L;
            // skip may move fewer bytes than asked, so it repeats until pos is 0 or skip makes no
            // progress. A 10-byte file starts with pos 6, and the reads then return bytes 6, 7 and
            // 8.
            for (long n; pos > 0 && (n = is.skip(pos)) > 0; pos -= n) {
            }
            int b0 = is.read(), b1 = is.read(), b2 = is.read();
            // A non-zero pos, including a negative one from a file under 4 bytes, or any read of
            // -1 gives -1.
            result = pos != 0 || (b0 | b1 | b2) < 0 ? -1L : b0 + (b1 << 8) + (b2 << 16);
        } catch (Exception e) {
            result = -1L;
        } catch (OutOfMemoryError e) {
            result = -1L;
        } finally {
            try {
                // Close failures, including on a stream never opened, are ignored.
                is.close();
            } catch (Exception e) {
            }
            closeConnection();
        }
        return result;
    }

    /**
     * Any exception, including from a null connection after a failed open, makes the result null.
     */
    public final byte[] readAll() {
        byte[] data;
        InputStream is = null;
        try {
            openForRead();
            long size = connection.fileSize();
            is = connection.openInputStream();
            // Reads until the whole file is in; a file that ends early gives null rather than a
            // partial array.
            data = new byte[(int) size];
            int done = 0, n;
            // Ends when the array is full or read returns -1 or 0. size - done keeps each read
            // within the array.
            while (done < size && (n = is.read(data, done, (int) size - done)) > 0) {
                done += n;
            }
            if (size != done) {
                data = null;
            }
        } catch (Exception e) {
            data = null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
            closeConnection();
        }
        return data;
    }

    public final boolean write(byte[] data) {
        // Writes the whole array.
        return write(data, 0, data.length);
    }

    public final boolean write(byte[] data, int offset, int length) {
        boolean success = false;
        OutputStream os = null;
        try {
            openConnection(Connector.READ_WRITE);
            // Deleting and recreating means a shorter write leaves no old bytes at the end.
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();

            os = connection.openOutputStream();
            os.write(data, offset, length);
            os.flush();
            os.close();
            // Reached only after write, flush and close all return. Any earlier exception leaves
            // false.
            success = true;
        } catch (Exception e) {
        } finally {
            try {
                // A repeat close after success, or a close on a stream never opened, is swallowed.
                os.close();
            } catch (Exception e) {
            }
            closeConnection();
        }
        return success;
    }

    public final boolean rename(String newName) {
        boolean success = false;
        openConnection(Connector.WRITE);
        try {
            if (connection != null) {
                // The new name is passed as given, with no trailing '/' removed.
                connection.rename(newName);
                success = true;
            }
        } catch (Exception e) {
            success = false;
        } finally {
            closeConnection();
        }
        return success;
    }

    public final void setHidden(boolean hidden) {
        // Attribute changes use READ_WRITE. IOExceptions are ignored and no result is returned.
        openConnection(Connector.READ_WRITE);
        try {
            if (connection != null) {
                connection.setHidden(hidden);
            }
        } catch (IOException e) {
        } finally {
            closeConnection();
        }
    }

    public final void setWritable(boolean writable) {
        openConnection(Connector.READ_WRITE);
        try {
            if (connection != null) {
                connection.setWritable(writable);
            }
        } catch (IOException e) {
        } finally {
            closeConnection();
        }
    }

    /**
     * Returns -1 when the connection cannot be opened.
     */
    public final long totalSize() {
        long size = -1L;
        openForRead();
        if (connection != null) {
            size = connection.totalSize();
            closeConnection();
        }
        return size;
    }

    /**
     * Uses the two given paths, not path, with connections in Connector's default READ_WRITE mode.
     * Any failure returns false at once.
     */
    public final boolean copy(String source, String dest) {
        FileConnection src, dst;
        InputStream is;
        OutputStream os;

        try {
            src = (FileConnection) Connector.open(
                    "file://" + source);
            dst = (FileConnection) Connector.open(
                    "file://" + dest);

            // An existing destination is deleted first, so the copy replaces it completely.
            if (dst.exists()) {
                dst.delete();
            }
            // Creates the file only when absent and sets it readable, writable and not hidden.
            if (!dst.exists()) {
                dst.create();
                dst.setReadable(true);
                dst.setWritable(true);
                dst.setHidden(false);
            }

            is = src.openInputStream();
            os = dst.openOutputStream();
        } catch (Exception e) {
            return false;
        }

        // A 1024-byte buffer is tried first; on OutOfMemoryError a garbage collection runs and 512
        // bytes are used.
        byte[] buffer;
        try {
            buffer = new byte[1024];
        } catch (OutOfMemoryError e) {
            System.gc();
            buffer = new byte[512];
        }

        int bufferSize = buffer.length;
        int bytesRead = 0;
        try {
            do {
                // Repeats until read returns -1; zero-length reads write nothing.
                bytesRead = is.read(buffer, 0, bufferSize);
                if (bytesRead > 0) {
                    os.write(buffer, 0, bytesRead);
                }
            } while (bytesRead != -1);
        } catch (Exception e) {
            return false;
        }

        try {
            is.close();
            // Flush precedes close so buffered bytes reach the destination. True only when every
            // close succeeds.
            os.flush();
            os.close();
            src.close();
            dst.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The source is deleted only after a complete copy. A failed delete keeps both files and
     * returns false.
     */
    public final boolean move(String source, String dest) {
        if (copy(source, dest)) {
            FileConnection src = null;
            try {
                src = (FileConnection) Connector.open(
                        "file://" + source, Connector.WRITE);
                src.delete();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                try {
                    src.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Returns an open stream or null. Its connection stays open until the next open call or
     * closeConnection.
     */
    public final InputStream openInputStream() {
        InputStream is;
        try {
            openForRead();
            is = connection.openInputStream();
        } catch (Exception e) {
            is = null;
        }
        return is;
    }

    /**
     * uncompressedSize opens and closes its own connection before this one is opened. Its result,
     * -1 when unreadable, is cast to int for LengthTrackedInputStream.
     */
    public final InputStream openGzipStream() {
        LengthTrackedInputStream bis;
        try {
            long length = uncompressedSize();
            openForRead();
            bis = new LengthTrackedInputStream(
                    connection.openInputStream(), (int) length);
        } catch (Exception e) {
            bis = null;
        } catch (OutOfMemoryError e) {
            bis = null;
        }
        return bis;
    }

    public final void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    public final boolean isIncludeHidden() {
        return includeHidden;
    }

    /**
     * Returns 244 for a path ending in '/' and 223 otherwise.
     */
    public final int typeStringId() {
        return StringUtil.endsWithChar(path, '/') ? 244 : 223;
    }
}
