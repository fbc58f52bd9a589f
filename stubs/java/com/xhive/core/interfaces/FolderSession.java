// Stand-in for the XML database API (see README): a session on a database folder of a federation.
// There is no transaction log: every change is durable as soon as the query or library call that
// makes it ends, so commit, checkpoint and rollback only keep the session's state.
// Sign-in is not rebuilt: no password is checked.
package com.xhive.core.interfaces;

import com.xhive.dom.interfaces.FolderLibrary;

import java.io.File;

public class FolderSession implements XhiveSessionIf {

    private final File federation;
    private File databaseFolder;
    private boolean open;

    public FolderSession(File federation) {
        this.federation = federation;
    }

    public void join() {
    }

    public void setReadOnlyMode(boolean readOnly) {
    }

    public void setWaitOption(int waitOption) {
    }

    public void connect(String user, String password, String database) {
        File folder = new File(federation, database);
        if (!folder.isDirectory()) {
            throw new IllegalStateException("Unable to locate database " + database + " in " + federation);
        }
        databaseFolder = folder;
    }

    public boolean isConnected() {
        return databaseFolder != null;
    }

    public void disconnect() {
        databaseFolder = null;
    }

    public void terminate() {
        open = false;
        databaseFolder = null;
    }

    public void begin() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void commit() {
        open = false;
    }

    public void checkpoint() {
    }

    public void rollback() {
        open = false;
    }

    public XhiveDatabaseIf getDatabase() {
        FolderLibrary root = new FolderLibrary(databaseFolder, "/");
        return () -> root;
    }
}
