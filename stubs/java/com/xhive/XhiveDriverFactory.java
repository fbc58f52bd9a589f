// Stand-in for the XML database API (see README): hands out page caches, which keep nothing here.
package com.xhive;

import com.xhive.core.interfaces.XhivePageCacheIf;

public class XhiveDriverFactory {

    public static XhiveDriverFactory getFederationFactory() {
        return new XhiveDriverFactory();
    }

    public XhivePageCacheIf createPageCache(int pages) {
        return new XhivePageCacheIf() { };
    }
}
