// Stand-in for the XML database API (see README): the children of a library.
package com.xhive.dom.interfaces;

public interface XhiveNodeListIf {

    int getLength();
}
