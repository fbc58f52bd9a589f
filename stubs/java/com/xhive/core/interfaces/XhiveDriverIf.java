// Stand-in for the XML database API (see README): the driver of one federation.
package com.xhive.core.interfaces;

public interface XhiveDriverIf {

    boolean isInitialized();

    void init();

    XhiveSessionIf createSession();

    void close();
}
