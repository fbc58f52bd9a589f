// Stand-in for the XML database API (see README): a session on one database of a federation.
package com.xhive.core.interfaces;

public interface XhiveSessionIf {

    void join();

    void setReadOnlyMode(boolean readOnly);

    void setWaitOption(int waitOption);

    void connect(String user, String password, String database);

    boolean isConnected();

    void disconnect();

    void terminate();

    void begin();

    boolean isOpen();

    void commit();

    void checkpoint();

    void rollback();

    XhiveDatabaseIf getDatabase();
}
