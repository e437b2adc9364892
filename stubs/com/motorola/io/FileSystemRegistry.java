// Stand-in for the Motorola file API's FileSystemRegistry: one root, "a/", kept in a folder of
// this machine by standin.MotorolaFiles.
package com.motorola.io;

public class FileSystemRegistry {

    private FileSystemRegistry() {
    }

    public static String[] listRoots() {
        return new String[] { "a/" };
    }
}
