// Stand-in for the XML database API (see README): anything a library holds.
package com.xhive.dom.interfaces;

public interface XhiveLibraryChildIf {

    String getName();

    /** The path from the database root, such as /application/lib/doc.xml. */
    String getFullPath();
}
