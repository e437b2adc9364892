/*
 * Keeps a small file tree inside a single MIDP record store, so callers can list, size, create,
 * rename, delete, copy, move, read and write files through the FileAccess methods. Each public
 * operation that touches the store opens it, usually runs scan() to load every record's id, path
 * and data size into parallel arrays, works on those arrays by index, and closes the store in a
 * finally block. Closing also drops the arrays and the shared record buffer, so nothing is cached
 * between calls and the current path set by setPath() is the only state that lasts. Errors raised
 * while the store is open are caught and come back as false, -1, null or an empty list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements the FileAccess interface in one record store, for phones with no file API. Each
 * record holds a UTF path such as "/rms/dir/name.txt" followed by the file's bytes; folders end
 * with '/' and have no bytes. The root "/rms/" has no record and always exists.
 */
public final class ResourceFileSystem implements FileAccess {

    /**
     * Name of the single record store; open() creates it on first use.
     */
    private static final String STORE = "files";
    /**
     * Every stored path starts with this prefix, and isNewEntry() refuses anything outside it;
     * listRoots() reports it without the leading slash, as "rms/".
     */
    private static final String ROOT = "/rms/";

    /**
     * Current path that every no-argument operation works on; a trailing '/' marks a folder. It
     * starts empty, which matches no entry.
     */
    private String path;
    /**
     * Only stored and returned; no listing or size method reads it.
     */
    private boolean includeHidden;

    // Filled by scan() for the operation in progress and released by close().
    private int count;
    /**
     * Entry i is ids[i], paths[i] and sizes[i], valid for i below count.
     */
    private int[] ids;
    private String[] paths;
    private int[] sizes;
    /**
     * Holds the last record read by load(). It is reused and only grows, so bytes past the current
     * record's size are left over from earlier records.
     */
    private byte[] buffer;

    public ResourceFileSystem() {
        path = "";
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    public final String[] listRoots() {
        return new String[] { ROOT.substring(1) };
    }

    public final String[] list() {
        String[] names = new String[0];
        String dir = path;
        // A file path has no children, so it lists as empty without opening the store.
        if (!StringUtil.endsWithChar(dir, '/')) {
            return names;
        }
        RecordStore rs = null;
        try {
            rs = open();
            scan(rs);
            // A missing folder also gives an empty array; the root passes without having a record.
            if (isFolder(dir)) {
                Vector found = new Vector();
                for (int i = 0; i < count; i++) {
                    if (isChild(dir, paths[i])) {
                        // Names are relative to dir, and subfolders keep their trailing '/'.
                        found.addElement(paths[i].substring(dir.length()));
                    }
                }
                names = new String[found.size()];
                // Insertion sort, ignoring case.
                for (int i = 0; i < names.length; i++) {
                    String name = (String) found.elementAt(i);
                    String key = name.toLowerCase();
                    int j = i;
                    // Example: with "b.txt" already placed, "A/" has the key "a/", which sorts
                    // before "b.txt", so "b.txt" shifts right and the result is {"A/", "b.txt"}.
                    while (j > 0 && names[j - 1].toLowerCase().compareTo(key) > 0) {
                        names[j] = names[j - 1];
                        j--;
                    }
                    names[j] = name;
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return names;
    }

    public final boolean exists() {
        boolean result = false;
        RecordStore rs = null;
        try {
            rs = open();
            scan(rs);
            // taken() also matches the other form of the name, so "/rms/x" exists when the folder
            // "/rms/x/" does, and the root always exists.
            result = taken(path);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return result;
    }

    /** -1 for a folder or a missing file, as the file API gives. */
    public final long fileSize() {
        long size = -1L;
        RecordStore rs = null;
        try {
            rs = open();
            scan(rs);
            int i = find(path);
            // find() matches exactly, so "/rms/x" does not find the folder "/rms/x/".
            if (i != -1 && !StringUtil.endsWithChar(path, '/')) {
                size = sizes[i];
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return size;
    }

    /** Sums every file below the folder; nothing is hidden here, so the flag changes nothing. */
    public final long directorySize(boolean includeHidden) {
        long size = -1L;
        RecordStore rs = null;
        try {
            rs = open();
            scan(rs);
            if (isFolder(path)) {
                size = 0L;
                for (int i = 0; i < count; i++) {
                    // The prefix match takes entries at every depth below the folder, plus the
                    // folder's own record, which adds 0 because folder records hold no bytes.
                    if (paths[i].startsWith(path)) {
                        size += sizes[i];
                    }
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return size;
    }

    public final long availableSize() {
        long size = -1L;
        RecordStore rs = null;
        try {
            rs = open();
            size = rs.getSizeAvailable();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return size;
    }

    public final long totalSize() {
        long size = -1L;
        RecordStore rs = null;
        try {
            rs = open();
            // Space in use plus space left gives the store's total.
            size = rs.getSize() + rs.getSizeAvailable();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return size;
    }

    public final boolean isHidden() {
        return false;
    }

    public final boolean canWrite() {
        return true;
    }

    public final void setHidden(boolean hidden) {
    }

    public final void setWritable(boolean writable) {
    }

    public final int typeStringId() {
        return StringUtil.endsWithChar(path, '/') ? 244 : 223;
    }

    /** The folder is created only when no entry of that name exists and its parent does. */
    public final boolean mkdir() {
        boolean created = false;
        String dir = path;
        if (!StringUtil.endsWithChar(dir, '/')) {
            // So mkdir() on "/rms/a" makes the folder "/rms/a/".
            dir = dir.concat("/");
        }
        RecordStore rs = null;
        try {
            rs = open();
            scan(rs);
            // isNewEntry() also rejects the name when a file of that name without the slash
            // exists.
            if (isNewEntry(dir)) {
                // A folder record holds only the encoded path; with length 0 no data is written,
                // so the null array is never read.
                byte[] record = makeRecord(dir, null, 0, 0);
                rs.addRecord(record, 0, record.length);
                created = true;
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return created;
    }

    /**
     * Renames the entry at the path within its folder; a folder's new name ends with '/' (added
     * when missing) and everything under the folder is renamed with it.
     */
    public final boolean rename(String newName) {
        boolean success = false;
        RecordStore rs = null;
        try {
            String old = path;
            boolean folder = StringUtil.endsWithChar(old, '/');
            if (folder && !StringUtil.endsWithChar(newName, '/')) {
                newName = newName.concat("/");
            }
            int slash = newName.indexOf('/');
            // The new name must be one segment: not empty, not starting with '/', with any slash
            // only as its last char. A slash must be there exactly when the entry is a folder, and
            // the root cannot be renamed. Example: for folder "/rms/a/", "b" becomes "b/"; its
            // slash at index 1 is the last char, so it passes, while "x/y" fails.
            if (newName.length() == 0 || slash == 0
                    || (slash != -1 && slash != newName.length() - 1)
                    || folder != (slash != -1) || old.equals(ROOT)) {
                return false;
            }
            // The new path keeps the old parent, as StringUtil.parentPath() gives it.
            String target = StringUtil.parentPath(old).concat(newName);
            rs = open();
            scan(rs);
            int i = find(old);
            // a file replaces the file of that name: the program asks first
            int replaced = folder ? -1 : find(target);
            if (i != -1) {
                // Renaming to the same path writes nothing and succeeds.
                if (target.equals(old)) {
                    success = true;
                } else if (replaced != -1 || !taken(target)) {
                    for (int j = 0; j < count; j++) {
                        if (j == i || (folder && paths[j].startsWith(old))) {
                            // Each affected path swaps its old prefix for the target: renaming
                            // "/rms/a/" to "/rms/b/" turns "/rms/a/x.txt" into "/rms/b/x.txt".
                            replacePath(rs, j, target.concat(paths[j].substring(old.length())));
                        }
                    }
                    if (replaced != -1) {
                        // The replaced record is deleted only after the renames, so a failure in
                        // them keeps it.
                        rs.deleteRecord(ids[replaced]);
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return success;
    }

    /** A folder is deleted only when it is empty; the root never. */
    public final boolean delete() {
        boolean success = false;
        RecordStore rs = null;
        try {
            rs = open();
            scan(rs);
            // The root has no record, so find() misses it and it is never deleted.
            int i = find(path);
            if (i != -1) {
                boolean empty = true;
                if (StringUtil.endsWithChar(path, '/')) {
                    for (int j = 0; j < count; j++) {
                        // Any other path that starts with the folder's path lies inside it; files
                        // skip this check.
                        if (j != i && paths[j].startsWith(path)) {
                            empty = false;
                        }
                    }
                }
                if (empty) {
                    rs.deleteRecord(ids[i]);
                    success = true;
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return success;
    }

    /** Copies a file, replacing the destination file if there is one. */
    public final boolean copy(String source, String dest) {
        return transfer(source, dest, false);
    }

    /** Moves a file by renaming its record, replacing the destination file if there is one. */
    public final boolean move(String source, String dest) {
        return transfer(source, dest, true);
    }

    public final byte[] readAll() {
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = open();
            data = content(rs, path);
        } catch (Exception e) {
            data = null;
        } catch (OutOfMemoryError e) {
            data = null;
        } finally {
            close(rs);
        }
        return data;
    }

    public final boolean write(byte[] data) {
        return write(data, 0, data.length);
    }

    /** Replaces the file's content, creating the file when its folder exists. */
    public final boolean write(byte[] data, int offset, int length) {
        boolean success = false;
        RecordStore rs = null;
        try {
            String file = path;
            // Writing the test as offset > data.length - length avoids the overflow that offset +
            // length could hit. Example: 10 bytes, offset 8 and length 3 give 8 > 7, so the write
            // is refused.
            if (StringUtil.endsWithChar(file, '/') || offset < 0 || length < 0
                    || offset > data.length - length) {
                return false;
            }
            rs = open();
            scan(rs);
            int i = find(file);
            // An existing file is overwritten in place; otherwise the file is added only when
            // isNewEntry() allows it.
            if (i != -1 || isNewEntry(file)) {
                store(rs, i, makeRecord(file, data, offset, length));
                success = true;
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return success;
    }

    public final InputStream openInputStream() {
        byte[] data = readAll();
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /**
     * Reads the last 4 bytes but combines only the first three, little-endian, as the other
     * implementations do. Returns -1 when the file cannot be read.
     */
    public final long uncompressedSize() {
        return trailerSize(readAll());
    }

    public final InputStream openGzipStream() {
        try {
            byte[] data = readAll();
            if (data == null) {
                return null;
            }
            // A file shorter than 4 bytes passes -1 as the length here.
            return new LengthTrackedInputStream(new ByteArrayInputStream(data),
                    (int) trailerSize(data));
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public final boolean isIncludeHidden() {
        return includeHidden;
    }

    public final void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    /**
     * Example: the trailer bytes 10 27 00 00 (hex) give 0x10 + (0x27 << 8) = 10000; the fourth
     * byte is never read.
     */
    private static long trailerSize(byte[] data) {
        if (data == null || data.length < 4) {
            return -1L;
        }
        int p = data.length - 4;
        return (data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)
                + ((data[p + 2] & 0xFF) << 16);
    }

    private boolean transfer(String source, String dest, boolean remove) {
        boolean success = false;
        RecordStore rs = null;
        try {
            // Only files can be copied or moved.
            if (StringUtil.endsWithChar(source, '/') || StringUtil.endsWithChar(dest, '/')) {
                return false;
            }
            rs = open();
            scan(rs);
            int from = find(source);
            if (from == -1) {
                return false;
            }
            // The same path succeeds without writing, once the source is known to exist.
            if (source.equals(dest)) {
                return true;
            }
            int to = find(dest);
            // The destination must be an existing file or a free name in an existing folder.
            if (to == -1 && !isNewEntry(dest)) {
                return false;
            }
            if (remove) {
                // The source record takes the new path first, so a failure leaves both files.
                replacePath(rs, from, dest);
                if (to != -1) {
                    rs.deleteRecord(ids[to]);
                }
            } else {
                // The source record is loaded into buffer, and its data part, from dataStart() on,
                // goes into the new record; store() then overwrites the old destination or adds a
                // record.
                int size = load(rs, ids[from]);
                int start = dataStart(buffer);
                store(rs, to, makeRecord(dest, buffer, start, size - start));
            }
            success = true;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            close(rs);
        }
        return success;
    }

    private static RecordStore open() throws RecordStoreException {
        // Passing true creates the store when it does not exist yet.
        return RecordStore.openRecordStore(STORE, true);
    }

    private void close(RecordStore rs) {
        // Because every operation calls this on each exit path, the arrays and buffer are freed
        // and no stale index carries over into the next call.
        count = 0;
        ids = null;
        paths = null;
        sizes = null;
        buffer = null;
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /** Reads the path and data size of every record. */
    private void scan(RecordStore rs) throws RecordStoreException {
        // With no filter and no comparator the order is whatever the store gives; without
        // tracking, only the records present at this call are seen.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            // The arrays are sized for every record, and count ends lower when some records are
            // skipped.
            int n = e.numRecords();
            ids = new int[n];
            paths = new String[n];
            sizes = new int[n];
            count = 0;
            while (count < n && e.hasNextElement()) {
                int id = e.nextRecordId();
                int size = load(rs, id);
                String p = readPath(size);
                // Records whose path cannot be read are skipped, so no operation sees them.
                if (p != null) {
                    ids[count] = id;
                    paths[count] = p;
                    // Data size is the record size minus the 2 length bytes and the encoded path.
                    sizes[count] = size - dataStart(buffer);
                    count++;
                }
            }
        } finally {
            e.destroy();
        }
    }

    /** Reads a record into the shared buffer and returns its size. */
    private int load(RecordStore rs, int id) throws RecordStoreException {
        int size = rs.getRecordSize(id);
        // The buffer only grows, keeping room for the largest record seen during this operation.
        if (buffer == null || buffer.length < size) {
            buffer = new byte[size];
        }
        // An empty record is not read, and its size of 0 makes readPath() reject it.
        return size == 0 ? 0 : rs.getRecord(id, buffer, 0);
    }

    private String readPath(int size) {
        // Checking size first ensures buffer holds the 2 length bytes that dataStart() reads; a
        // path whose stated length runs past the record is rejected.
        if (size < 2 || dataStart(buffer) > size) {
            return null;
        }
        try {
            // readUTF() reads the same 2-byte length and modified UTF-8 that writeUTF() wrote in
            // makeRecord().
            return new DataInputStream(new ByteArrayInputStream(buffer, 0, size)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    private static int dataStart(byte[] record) {
        // Big-endian unsigned length of the encoded path plus its own 2 bytes: "/rms/a.txt" is
        // stored as 00 0A followed by 10 bytes, so its data starts at 12.
        return 2 + ((record[0] & 0xFF) << 8 | record[1] & 0xFF);
    }

    private static byte[] makeRecord(String p, byte[] data, int offset, int length)
            throws IOException {
        // The capacity is only a starting size; the stream grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length + p.length() + 8);
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF() throws an IOException when the encoded path exceeds 65535 bytes.
        out.writeUTF(p);
        if (length > 0) {
            out.write(data, offset, length);
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Writes the record over the entry at index i, or adds it when i is -1. */
    private void store(RecordStore rs, int i, byte[] record)
            throws RecordStoreException {
        if (i == -1) {
            rs.addRecord(record, 0, record.length);
        } else {
            rs.setRecord(ids[i], record, 0, record.length);
        }
    }

    /** Gives the entry at index i a new path, keeping its data. */
    private void replacePath(RecordStore rs, int i, String p)
            throws RecordStoreException, IOException {
        // The data is read back from the store and rewritten after the new path; paths[i] is
        // updated so that later find() calls in the same operation see the new path.
        int size = load(rs, ids[i]);
        int start = dataStart(buffer);
        byte[] record = makeRecord(p, buffer, start, size - start);
        rs.setRecord(ids[i], record, 0, record.length);
        paths[i] = p;
    }

    private byte[] content(RecordStore rs, String p) throws RecordStoreException {
        if (StringUtil.endsWithChar(p, '/')) {
            return null;
        }
        // Scans here because readAll() opens the store without scanning.
        scan(rs);
        int i = find(p);
        if (i == -1) {
            return null;
        }
        int size = load(rs, ids[i]);
        int start = dataStart(buffer);
        byte[] data = new byte[size - start];
        System.arraycopy(buffer, start, data, 0, data.length);
        return data;
    }

    private int find(String p) {
        // Linear and exact, so "name" and "name/" never match each other here.
        for (int i = 0; i < count; i++) {
            if (paths[i].equals(p)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isFolder(String p) {
        // The root counts as a folder although it has no record.
        return p.equals(ROOT) || (StringUtil.endsWithChar(p, '/') && find(p) != -1);
    }

    /** Whether a file or folder of that name exists; "name" and "name/" are the same name. */
    private boolean taken(String p) {
        if (p.equals(ROOT) || find(p) != -1) {
            return true;
        }
        String other = StringUtil.endsWithChar(p, '/')
                ? p.substring(0, p.length() - 1) : p.concat("/");
        return find(other) != -1;
    }

    /** Whether p can be created: a free name directly inside an existing folder. */
    private boolean isNewEntry(String p) {
        // The path must lie under the root, be longer than the root, and be free in both file and
        // folder form.
        if (!p.startsWith(ROOT) || p.length() <= ROOT.length() || taken(p)) {
            return false;
        }
        String name = p.substring(StringUtil.parentPath(p).length());
        int slash = name.indexOf('/');
        // The last segment must be non-empty and have no slash except a final one: "a" and "a/"
        // pass, "a/b" and "/" fail. Its parent must also be an existing folder or the root.
        return slash != 0 && (slash == -1 || slash == name.length() - 1)
                && isFolder(StringUtil.parentPath(p));
    }

    private static boolean isChild(String dir, String p) {
        // A path equal to dir is the folder itself, not a child.
        if (!p.startsWith(dir) || p.length() == dir.length()) {
            return false;
        }
        int slash = p.indexOf('/', dir.length());
        // Example: under "/rms/", the first slash after dir in "/rms/a/" is its last char, so it
        // is a child, while in "/rms/a/b.txt" that slash is in the middle, so it is a grandchild.
        return slash == -1 || slash == p.length() - 1;
    }
}
