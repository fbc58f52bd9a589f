// Stand-in for the XML database API (see README): a page cache, which the folder store does not need.
package com.xhive.core.interfaces;

public interface XhivePageCacheIf {
}
