package fr.zentelor.imageio.dicom;

import java.io.IOException;

/**
 * A service class provider: it answers the message types it lists, on the Server of its port.
 */
public abstract class SCP {
    final Server server;

    SCP(Server server) {
        this.server = server;
    }

    /** The Server that this SCP answers on. */
    public Server getServer() {
        return server;
    }

    /**
     * Called with a received message whose command field is one of those listed by
     * getServicedMessageTypes.
     */
    abstract void messageReceived(Association a, ReceivedMessage m) throws IOException;

    /** The command field values that this SCP answers. */
    abstract int[] getServicedMessageTypes();

    /** Whether this SCP accepts the abstract syntax, the peer being SCU. */
    abstract boolean supportsSyntaxAsSCP(String uid);

    /** Whether this SCP accepts the abstract syntax, the peer being SCP. */
    abstract boolean supportsSyntaxAsSCU(String uid);
}
