// Stand-in for the XML database API (see README): a database, whose root library is its folder.
package com.xhive.core.interfaces;

import com.xhive.dom.interfaces.XhiveLibraryIf;

public interface XhiveDatabaseIf {

    XhiveLibraryIf getRoot();
}
