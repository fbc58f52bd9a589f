// Stand-in for the XML database API (see README): the driver of a federation kept as a folder.
package com.xhive.core.interfaces;

import java.io.File;

public class FolderDriver implements XhiveDriverIf {

    private final File federation;
    private boolean initialized;

    public FolderDriver(File federation) {
        this.federation = federation;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        initialized = true;
    }

    public XhiveSessionIf createSession() {
        return new FolderSession(federation);
    }

    public void close() {
        initialized = false;
    }
}
