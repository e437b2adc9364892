// Stand-in for the Siemens file API's com.siemens.mp.io.File: only delete(String), working on the
// same folder as standin.SiemensFiles.
package com.siemens.mp.io;

import java.io.IOException;

import javax.microedition.io.Connector;

import standin.SiemensFiles;

public class File {

    /**
     * Deletes a file or empty folder given as "0:/dir/file.txt" (a leading "/" or "file:///" is
     * also accepted). Returns 1 when deleted, 0 when it exists but could not be deleted.
     * Throws IOException for a path outside root "0:/" or one that does not exist.
     */
    public static int delete(String path) throws IOException {
        SiemensFiles.Conn c = new SiemensFiles.Conn(path, Connector.READ_WRITE);
        if (!c.exists()) {
            throw new IOException("not found: " + path);
        }
        return c.remove() ? 1 : 0;
    }
}
