// Stand-in for the XML database API (see README): a parsed document, stored under its name once it
// has been appended to a library.
package com.xhive.dom.interfaces;

public interface XhiveDocumentIf {

    void setName(String name);
}
