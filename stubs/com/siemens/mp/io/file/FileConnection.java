// Stand-in for the Siemens file API's FileConnection (shaped like JSR-75's): only the members the
// program calls. Implemented by standin.SiemensFiles.Conn, which keeps the files in a folder of
// this machine.
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    long availableSize();

    long totalSize();

    boolean canWrite();

    void setReadable(boolean readable) throws IOException;

    void setWritable(boolean writable) throws IOException;

    boolean isHidden();

    void setHidden(boolean hidden) throws IOException;

    boolean exists();

    void create() throws IOException;

    void mkdir() throws IOException;

    void delete() throws IOException;

    /** newName is a bare name in the same folder (a trailing '/' is allowed for folders). */
    void rename(String newName) throws IOException;

    long fileSize() throws IOException;

    long directorySize(boolean includeSubDirs) throws IOException;

    long lastModified();

    /** Names of the folder's entries matching filter ('*' wildcards); folders end with '/'. */
    Enumeration list(String filter, boolean includeHidden) throws IOException;

    /** Output stream that writes from byte offset (clamped to the file size); used to resume. */
    OutputStream openOutputStream(long offset) throws IOException;
}
