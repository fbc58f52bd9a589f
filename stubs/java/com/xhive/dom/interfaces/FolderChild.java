// Stand-in for the XML database API (see README): a file of a library folder. An .xml file is a
// stored document; any other file is a plain child.
package com.xhive.dom.interfaces;

import java.io.File;

public class FolderChild implements XhiveLibraryChildIf {

    final File file;
    private final String fullPath;

    public FolderChild(File file, String fullPath) {
        this.file = file;
        this.fullPath = fullPath;
    }

    public String getName() {
        return file.getName();
    }

    public String getFullPath() {
        return fullPath;
    }
}
