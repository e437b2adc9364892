// Stand-in for the Motorola file API's FileConnection: only the members the program calls.
// Implemented by standin.MotorolaFiles.Conn, which keeps the files in a folder of this machine.
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    long availableSize();

    long totalSize();

    boolean canWrite() throws IOException;

    void setReadable(boolean readable) throws IOException;

    void setWriteable(boolean writeable) throws IOException;

    boolean isHidden() throws IOException;

    void setHidden(boolean hidden) throws IOException;

    boolean exists();

    void create() throws IOException;

    void mkdir() throws IOException;

    /** Deletes the file or empty folder; a failure is an unchecked exception. */
    void delete();

    /** newUrl is a full URL such as "file:///a/dir/newname"; true when renamed. */
    boolean rename(String newUrl);

    long fileSize() throws IOException;

    long directorySize(boolean includeSubDirs) throws IOException;

    long lastModified();

    /** Full paths of the folder's entries, e.g. "/a/dir/x.txt", folders ending with '/'. */
    String[] list();
}
