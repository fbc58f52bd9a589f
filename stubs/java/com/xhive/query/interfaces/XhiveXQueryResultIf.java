// Stand-in for the XML database API (see README): the items a query returned, in order.
package com.xhive.query.interfaces;

import java.util.Iterator;

public interface XhiveXQueryResultIf extends Iterator<XhiveXQueryValueIf> {
}
