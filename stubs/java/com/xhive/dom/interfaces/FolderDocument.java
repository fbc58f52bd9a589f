// Stand-in for the XML database API (see README): a document that a library's LSParser parsed. Once
// appended to a library and named, it is written to that folder as <name>.
package com.xhive.dom.interfaces;

import java.io.File;

import org.apache.xerces.dom.DocumentImpl;

public class FolderDocument extends DocumentImpl implements XhiveDocumentIf {

    private FolderLibrary library;
    private String name;

    void appendTo(FolderLibrary library) {
        this.library = library;
        store();
    }

    public void setName(String name) {
        this.name = name;
        store();
    }

    private void store() {
        if (library != null && name != null) {
            FolderLibrary.LS.createLSSerializer().writeToURI(this, new File(library.file, name).toURI().toString());
        }
    }
}
