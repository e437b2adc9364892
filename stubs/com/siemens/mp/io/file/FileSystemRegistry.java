// Stand-in for the Siemens file API's FileSystemRegistry: one root, "0:/", kept in a folder of
// this machine by standin.SiemensFiles.
package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {

    private FileSystemRegistry() {
    }

    public static Enumeration listRoots() {
        Vector roots = new Vector();
        roots.addElement("0:/");
        return roots.elements();
    }
}
