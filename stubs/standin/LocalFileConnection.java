// Stand-in helper for the vendor file APIs (Motorola, Siemens): the shared file work behind
// standin.MotorolaFiles.Conn and standin.SiemensFiles.Conn, done with java.io.File on a folder of
// this machine, and (Scheme) the registering of the "file" scheme that both vendor classes extend.
// The folder is the system property "standin.files", else ~/.microemulator/standin-files; each
// vendor root is a subfolder of it.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class LocalFileConnection {

    /**
     * Registers the "file" scheme in MicroEmulator when started with --impl; a vendor's subclass
     * opens its connection.
     */
    public abstract static class Scheme extends ConnectorAdapter
            implements ImplementationInitialization {

        public void registerImplementation(Map parameters) {
            ImplFactory.registerGCF("file", this);
        }

        public void notifyMIDletStart() {
        }

        public void notifyMIDletDestroyed() {
        }
    }

    /** Hidden flags set during this run: absolute local path -> Boolean. */
    private static final Hashtable hiddenFlags = new Hashtable();

    /** Program root without its slash, e.g. "a" or "0:". */
    protected final String root;
    /** Local folder that holds the root. */
    protected final File rootDir;
    /** Access mode the connection was opened with (Connector.READ, WRITE, READ_WRITE). */
    protected final int mode;
    /** Local file the connection points at. */
    protected File file;
    /** Program path, e.g. "/a/dir/x.txt" or "/a/dir/" (a trailing slash names a folder). */
    protected String path;

    /** The base folder: property "standin.files", else ~/.microemulator/standin-files. */
    public static File baseFolder() {
        String base = System.getProperty("standin.files");
        if (base == null || base.length() == 0) {
            base = System.getProperty("user.home") + File.separator + ".microemulator"
                    + File.separator + "standin-files";
        }
        return new File(base);
    }

    /**
     * url is "file:///ROOT/dir/name" (or just "/ROOT/dir/name" or "ROOT/dir/name"); root is the
     * program root ("a", "0:"), folderName the local folder that holds it ("a", "0").
     */
    protected LocalFileConnection(String url, int mode, String root, String folderName)
            throws IOException {
        this.root = root;
        this.mode = mode;
        this.rootDir = new File(baseFolder(), folderName);
        String p = url.startsWith("file://") ? url.substring(7) : url;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (!p.equals(root) && !p.startsWith(root + "/")) {
            throw new ConnectionNotFoundException("no such root (only " + root + "/): " + url);
        }
        if (!rootDir.isDirectory() && !rootDir.mkdirs()) {
            throw new IOException("cannot create folder " + rootDir);
        }
        this.file = toLocal(p);
        this.path = "/" + (p.equals(root) ? root + "/" : p);
    }

    /** Maps "ROOT/dir/name" onto the local folder; "." and ".." segments are refused. */
    private File toLocal(String p) {
        File f = rootDir;
        String[] parts = p.substring(root.length()).split("/");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            if (s.length() == 0) {
                continue;
            }
            if (s.equals(".") || s.equals("..")) {
                throw new IllegalArgumentException("bad path segment in " + p);
            }
            f = new File(f, s);
        }
        return f;
    }

    /** Path of the folder that contains this entry, ending with '/', e.g. "/a/dir/". */
    protected String parentPath() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    private String key() {
        return file.getAbsolutePath();
    }

    private void requireExists() throws IOException {
        if (!file.exists()) {
            throw new IOException("not found: " + path);
        }
    }

    /** A phone's memory card holds at most 1 GiB; the disk behind it is bigger. */
    public long availableSize() {
        return Math.min(rootDir.getUsableSpace(), 1L << 30);
    }

    public long totalSize() {
        return Math.min(rootDir.getTotalSpace(), 1L << 30);
    }

    public boolean exists() {
        return file.exists();
    }

    /** The owner's write permission bit (so it also works when running as root). */
    public boolean canWrite() {
        if (!file.exists()) {
            return false;
        }
        try {
            return Files.getPosixFilePermissions(file.toPath())
                    .contains(PosixFilePermission.OWNER_WRITE);
        } catch (Exception e) {
            return file.canWrite();
        }
    }

    public void setWritable(boolean writable) throws IOException {
        requireExists();
        if (!file.setWritable(writable)) {
            throw new IOException("cannot change write flag of " + path);
        }
    }

    public void setReadable(boolean readable) throws IOException {
        requireExists();
        if (!file.setReadable(readable)) {
            throw new IOException("cannot change read flag of " + path);
        }
    }

    /** What setHidden said for this path during the run, else whether the name starts with '.'. */
    public boolean isHidden() {
        Boolean flag = (Boolean) hiddenFlags.get(key());
        return flag != null ? flag.booleanValue() : file.getName().startsWith(".");
    }

    /** Only remembered in memory for this run; the file is not renamed. */
    public void setHidden(boolean hidden) throws IOException {
        requireExists();
        hiddenFlags.put(key(), Boolean.valueOf(hidden));
    }

    public void create() throws IOException {
        if (path.endsWith("/")) {
            throw new IOException("cannot create a file from a folder URL: " + path);
        }
        if (file.exists()) {
            throw new IOException("already exists: " + path);
        }
        if (!file.createNewFile()) {
            throw new IOException("cannot create " + path);
        }
    }

    public void mkdir() throws IOException {
        if (file.exists()) {
            throw new IOException("already exists: " + path);
        }
        if (!file.mkdir()) {
            throw new IOException("cannot create folder " + path);
        }
    }

    /** Deletes the file or empty folder; false when it is missing or cannot be deleted. */
    public boolean remove() {
        if (!file.exists()) {
            return false;
        }
        String k = key();
        boolean done = file.delete();
        if (done) {
            hiddenFlags.remove(k);
        }
        return done;
    }

    /**
     * Renames to newPath (a program path like "/a/dir/new"), replacing a file of that name (the
     * program asks first); this connection then points there.
     */
    protected boolean moveTo(String newPath) throws IOException {
        LocalFileConnection target = new LocalFileConnection(newPath, mode, root, rootDir.getName());
        if (!file.exists() || target.file.isDirectory()) {
            return false;
        }
        Boolean flag = (Boolean) hiddenFlags.get(key());
        if (!file.renameTo(target.file)) {
            return false;
        }
        hiddenFlags.remove(key());
        hiddenFlags.remove(target.key());
        file = target.file;
        path = target.path;
        if (file.isDirectory() && !path.endsWith("/")) {
            path = path + "/";
        } else if (!file.isDirectory() && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (flag != null) {
            hiddenFlags.put(key(), flag);
        }
        return true;
    }

    /** -1 when missing; IOException for a folder. */
    public long fileSize() throws IOException {
        if (file.isDirectory()) {
            throw new IOException("is a folder: " + path);
        }
        return file.exists() ? file.length() : -1;
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        if (!file.isDirectory()) {
            throw new IOException("not a folder: " + path);
        }
        return sizeOf(file, includeSubDirs);
    }

    private static long sizeOf(File dir, boolean includeSubDirs) {
        long sum = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                if (includeSubDirs) {
                    sum += sizeOf(files[i], true);
                }
            } else {
                sum += files[i].length();
            }
        }
        return sum;
    }

    /** 0 when missing. */
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Sorted names in this folder matching filter ('*' matches any run; null means all),
     * folders ending with '/'; hidden ones only when includeHidden. IOException if not a folder.
     */
    protected Vector names(String filter, boolean includeHidden) throws IOException {
        if (!file.isDirectory()) {
            throw new IOException("not a folder: " + path);
        }
        String[] all = file.list();
        Vector result = new Vector();
        if (all == null) {
            return result;
        }
        Arrays.sort(all);
        for (int i = 0; i < all.length; i++) {
            File f = new File(file, all[i]);
            if (filter != null && !matches(filter, 0, all[i], 0)) {
                continue;
            }
            if (!includeHidden) {
                Boolean flag = (Boolean) hiddenFlags.get(f.getAbsolutePath());
                if (flag != null ? flag.booleanValue() : all[i].startsWith(".")) {
                    continue;
                }
            }
            result.addElement(f.isDirectory() ? all[i] + "/" : all[i]);
        }
        return result;
    }

    private static boolean matches(String pat, int pi, String s, int si) {
        if (pi == pat.length()) {
            return si == s.length();
        }
        if (pat.charAt(pi) == '*') {
            for (int k = si; k <= s.length(); k++) {
                if (matches(pat, pi + 1, s, k)) {
                    return true;
                }
            }
            return false;
        }
        return si < s.length() && pat.charAt(pi) == s.charAt(si) && matches(pat, pi + 1, s, si + 1);
    }

    public InputStream openInputStream() throws IOException {
        if (!file.isFile()) {
            throw new IOException("no such file: " + path);
        }
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /** Writes from the start of the existing file, overwriting (not truncating) it. */
    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /** Writes from offset (clamped to the file size) in the existing, writable file. */
    public OutputStream openOutputStream(long offset) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no such file: " + path);
        }
        if (!canWrite()) {
            throw new IOException("read-only: " + path);
        }
        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(Math.max(0, Math.min(offset, raf.length())));
        return new OutputStream() {
            public void write(int b) throws IOException {
                raf.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                raf.write(b, off, len);
            }

            public void close() throws IOException {
                raf.close();
            }
        };
    }

    /** Nothing to release; streams already opened stay usable. */
    public void close() {
    }
}
