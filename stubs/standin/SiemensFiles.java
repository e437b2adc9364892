// Stand-in for the Siemens file API behind Connector.open("file:///0:/..."): registers the "file"
// scheme in MicroEmulator (start it with --impl standin.SiemensFiles) and serves
// com.siemens.mp.io.file.FileConnection on the folder <standin.files>/0 (root "0:/").
package standin;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public class SiemensFiles extends LocalFileConnection.Scheme {

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Conn(name, mode);
    }

    /** com.siemens.mp.io.file.FileConnection on a local folder. */
    public static class Conn extends LocalFileConnection implements com.siemens.mp.io.file.FileConnection {

        public Conn(String url, int mode) throws IOException {
            super(url, mode, "0:", "0");
        }

        public void delete() throws IOException {
            if (!remove()) {
                throw new IOException("cannot delete " + path);
            }
        }

        /** newName is a bare name ("new.txt", or "newdir/" for a folder). */
        public void rename(String newName) throws IOException {
            String name = newName.endsWith("/") ? newName.substring(0, newName.length() - 1) : newName;
            if (name.length() == 0 || name.indexOf('/') >= 0) {
                throw new IllegalArgumentException("not a plain name: " + newName);
            }
            if (!moveTo(parentPath() + name)) {
                throw new IOException("cannot rename " + path + " to " + newName);
            }
        }

        public Enumeration list(String filter, boolean includeHidden) throws IOException {
            return names(filter, includeHidden).elements();
        }
    }
}
