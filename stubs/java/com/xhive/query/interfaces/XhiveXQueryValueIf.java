// Stand-in for the XML database API (see README): one item of a query result; asString() and
// toString() give its string value.
package com.xhive.query.interfaces;

public interface XhiveXQueryValueIf {

    String asString();
}
