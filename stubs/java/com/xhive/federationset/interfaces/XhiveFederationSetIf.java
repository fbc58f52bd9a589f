// Stand-in for the XML database API (see README): a federation set, kept as a folder.
package com.xhive.federationset.interfaces;

import com.xhive.core.interfaces.XhiveDriverIf;

import javax.net.SocketFactory;

public interface XhiveFederationSetIf {

    void setSocketFactory(SocketFactory socketFactory);

    XhiveDriverIf getFederation(String federation);
}
