// Stand-in for the XML database API (see README): a library, kept as a folder.
package com.xhive.dom.interfaces;

import com.xhive.query.interfaces.XhiveXQueryResultIf;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParser;

public interface XhiveLibraryIf extends XhiveLibraryChildIf {

    String getNodeName();

    boolean nameExists(String name);

    XhiveLibraryChildIf get(String name);

    XhiveNodeListIf getChildNodes();

    /** The children in name order. */
    List<XhiveLibraryChildIf> getChildren();

    void appendChild(Node document);

    void removeChild(XhiveLibraryChildIf child);

    LSParser createLSParser();

    XhiveXQueryResultIf executeXQuery(String query);
}
