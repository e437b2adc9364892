// Stand-in for the Motorola file API behind Connector.open("file:///a/..."): registers the "file"
// scheme in MicroEmulator (start it with --impl standin.MotorolaFiles) and serves
// com.motorola.io.FileConnection on the folder <standin.files>/a (root "a/").
package standin;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

public class MotorolaFiles extends LocalFileConnection.Scheme {

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Conn(name, mode);
    }

    /** com.motorola.io.FileConnection on a local folder. */
    public static class Conn extends LocalFileConnection implements com.motorola.io.FileConnection {

        public Conn(String url, int mode) throws IOException {
            super(url, mode, "a", "a");
        }

        public void setWriteable(boolean writeable) throws IOException {
            setWritable(writeable);
        }

        /** Throws an unchecked exception when it is missing or cannot be deleted. */
        public void delete() {
            if (!remove()) {
                throw new RuntimeException("cannot delete " + path);
            }
        }

        /** newUrl like "file:///a/dir/newname" (a bare name means the same folder). */
        public boolean rename(String newUrl) {
            String target = newUrl.indexOf('/') < 0 ? parentPath() + newUrl : newUrl;
            try {
                return moveTo(target);
            } catch (IOException e) {
                return false;
            }
        }

        /** Every entry (hidden ones too) as a full path; empty when this is not a folder. */
        public String[] list() {
            String dir = path.endsWith("/") ? path : path + "/";
            Vector names;
            try {
                names = names(null, true);
            } catch (IOException e) {
                return new String[0];
            }
            String[] result = new String[names.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = dir + names.elementAt(i);
            }
            return result;
        }
    }
}
