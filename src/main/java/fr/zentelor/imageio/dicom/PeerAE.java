package fr.zentelor.imageio.dicom;

import java.net.InetAddress;

/**
 * A remote application entity: where it listens, the AE title it is called by, and the AE title
 * this application calls it with.
 */
public class PeerAE {
    /**
     * Printed by toString after the called title, in InetAddress's own form, usually
     * "host/address".
     */
    public final InetAddress addr;
    public final int port;
    public final String callingAE;
    public final String calledAE;

    public PeerAE(InetAddress addr, int port, String callingAE, String calledAE) {
        this.addr = addr;
        this.port = port;
        this.callingAE = callingAE;
        this.calledAE = calledAE;
    }

    /**
     * Names the peer by the AE title it is called by.
     */
    public String toString() {
        return calledAE + "@" + addr + ":" + port;
    }
}
