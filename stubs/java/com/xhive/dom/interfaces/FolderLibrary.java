// Stand-in for the XML database API (see README): a library is a folder, a sub-library a folder in
// it and a document an .xml file. XQuery runs in BaseX over the documents in and under the folder;
// parsing is Xerces' work.
package com.xhive.dom.interfaces;

import com.xhive.query.interfaces.FolderQuery;
import com.xhive.query.interfaces.XhiveXQueryResultIf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;

public class FolderLibrary extends FolderChild implements XhiveLibraryIf {

    static final DOMImplementationLS LS = (DOMImplementationLS) DOMImplementationImpl.getDOMImplementation();

    public FolderLibrary(File folder, String fullPath) {
        super(folder, fullPath);
    }

    public String getNodeName() {
        return getName();
    }

    private String childPath(String name) {
        return (getFullPath().endsWith("/") ? getFullPath() : getFullPath() + "/") + name;
    }

    public boolean nameExists(String name) {
        return new File(file, name).exists();
    }

    public XhiveLibraryChildIf get(String name) {
        File child = new File(file, name);
        if (!child.exists()) {
            return null;
        }
        return child.isDirectory() ? new FolderLibrary(child, childPath(name)) : new FolderChild(child, childPath(name));
    }

    public XhiveNodeListIf getChildNodes() {
        int length = file.list().length;
        return () -> length;
    }

    public List<XhiveLibraryChildIf> getChildren() {
        String[] names = file.list();
        Arrays.sort(names);
        List<XhiveLibraryChildIf> children = new ArrayList<XhiveLibraryChildIf>();
        for (String name : names) {
            children.add(get(name));
        }
        return children;
    }

    public void appendChild(Node document) {
        ((FolderDocument) document).appendTo(this);
    }

    public void removeChild(XhiveLibraryChildIf child) {
        new File(file, child.getName()).delete();
    }

    public LSParser createLSParser() {
        LSParser parser = LS.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
        parser.getDomConfig().setParameter("http://apache.org/xml/properties/dom/document-class-name",
                FolderDocument.class.getName());
        return parser;
    }

    public XhiveXQueryResultIf executeXQuery(String query) {
        return FolderQuery.execute(file, query);
    }
}
