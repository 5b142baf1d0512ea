/*
 * Maps called application entity titles to an address and port, and builds a PeerAE from an entry
 * with the plugin's own title as the calling title; registering without a port uses 104.
 */
package fr.zentelor.imageio.dicom;

import java.net.InetAddress;
import java.util.Hashtable;

public class AERegistry {
    private Hashtable reg;

    private static class Addr {
        InetAddress ia;
        int port;
    }

    public AERegistry() {
        reg = new Hashtable();
    }

    public void registerAE(String calledAE, InetAddress addr) {
        registerAE(calledAE, addr, 104);
    }

    public void deregisterAE(String calledAE) {
        reg.remove(calledAE);
    }

    public void registerAE(String calledAE, InetAddress addr, int port) {
        Addr a = new Addr();
        a.ia = addr;
        a.port = port;
        // Registering a title again replaces its earlier entry.
        reg.put(calledAE, a);
    }

    public PeerAE getPeerAE(String calledAE) {
        Addr a = (Addr) reg.get(calledAE);
        // An unregistered title gives null, not an exception.
        if (a == null) {
            return null;
        } else {
            return new PeerAE(a.ia, a.port, Plugin.getApplicationTitle(), calledAE);
        }
    }
}
