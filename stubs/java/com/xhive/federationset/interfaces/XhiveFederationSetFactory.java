// Stand-in for the XML database API (see README): the federation set is a folder on this machine
// (a relative path is taken from the working directory) and each federation a folder in it.
// The socket factory is kept, but no socket is opened.
package com.xhive.federationset.interfaces;

import com.xhive.core.interfaces.FolderDriver;
import com.xhive.core.interfaces.XhiveDriverIf;
import com.xhive.core.interfaces.XhivePageCacheIf;

import java.io.File;

import javax.net.SocketFactory;

public class XhiveFederationSetFactory implements XhiveFederationSetIf {

    private final File folder;
    private SocketFactory socketFactory;

    private XhiveFederationSetFactory(File folder) {
        this.folder = folder;
    }

    public static XhiveFederationSetIf getFederationSet(String federationSet, XhivePageCacheIf pageCache) {
        return new XhiveFederationSetFactory(new File(federationSet));
    }

    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public XhiveDriverIf getFederation(String federation) {
        return new FolderDriver(new File(folder, federation));
    }
}
