/*
 * Receives C-STORE requests on a port, answers each with a store response, and hands the stored
 * object either to a listener or to a queue that receiveObject drains. start and stop add it to
 * and remove it from the shared Server for that port, which routes command type 1 here.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Set;

public class StorageSCP extends SCP
{
    private static final int[] types =
    {
	/*Constants.C_STORE_RQ*/1
    };

    private static final Set SUPPORTED_SYNTAXES = Modality.sop2mod.keySet();

    private final StorageSCPListener listener;
    /**
     * Queue of received objects, created only when no listener is given. It is also the monitor
     * that receiveObject waits on.
     */
    private final LinkedList objects;

    public StorageSCP()
    {
	// Port 104 is used when none is given.
	this(104, null);
    }

    public StorageSCP(int port)
    {
	this(port, null);
    }

    public StorageSCP(StorageSCPListener listener)
    {
	this(104, listener);
    }

    public StorageSCP(int port, StorageSCPListener listener)
    {
	super(Server.getInstance(port));
	this.listener = listener;
	objects = (listener == null) ? new LinkedList() : null;
    }

    public void start() throws IOException
    {
	server.registerSCP(this);
    }

    public void stop() throws IOException
    {
	server.deregisterSCP(this);
    }

    /**
     * Blocks until an object is queued, then takes the oldest first. Only valid on an instance
     * built without a listener, since objects is null otherwise.
     */
    public ReceivedObject receiveObject() throws InterruptedException
    {
	ReceivedObject ro;
	synchronized (objects) {
	    while (objects.isEmpty())
		objects.wait();
	    ro = (ReceivedObject) objects.removeFirst();
	}
	return ro;
    }

    void messageReceived(Association asc, ReceivedMessage msg)
	throws IOException
    {
	DataSet command = msg.command;

	String sopClass = command.findString(0x0002/*Tag.AFFECTED_SOP_CLASS_UID*/);
	String sopInstance = command.findString(0x1000/*Tag.AFFECTED_SOP_INSTANCE_UID*/);

	/* Prepare response */
	DataSet rsp = new DataSet();
	rsp.add(0x0002/*Tag.AFFECTED_SOP_CLASS_UID*/, sopClass);
	rsp.add(0x0100/*Tag.COMMAND_FIELD*/, /*Constants.C_STORE_RSP*/0x8001);
	rsp.add(0x0120/*Tag.MESSAGE_ID_BEING_RESPONDED_TO*/,
		command.findInt(0x0110/*Tag.MESSAGE_ID*/));
	rsp.add(0x0700/*Tag.PRIORITY*/, 0x0000/*Constants.PRIORITY_MEDIUM*/);
	rsp.add(0x0800/*Tag.DATA_SET_TYPE*/, 0x0101/*Constants.DATASET_ABSENT*/);
	// Status is 0xb006 if receiving the data produced warnings, and 0 otherwise.
	rsp.add(0x0900/*Tag.STATUS*/, msg.warnings.hasSome() ?
	    /*Constants.PARTIAL_COERCION_OF_DATA_ELEMENTS*/0xb006 : 0x0000);
	rsp.add(0x1000/*Tag.AFFECTED_SOP_INSTANCE_UID*/, sopInstance);
	// Added last because the group length covers every element already in rsp.
	rsp.add(0x0000/*Tag.COMMAND_GROUP_LENGTH*/, rsp.getLength());

	// The response goes out before the object is delivered, so the sender's confirmation does not
	// wait on the listener or on a consumer.
	asc.sendMessage(sopClass, rsp, null, true);

	/* Build the network object, send it to owner */
	ReceivedObject ro = new ReceivedObject(msg, sopClass, sopInstance);
	if (listener == null)
	    synchronized (objects) {
		objects.addLast(ro);
		// notifyAll wakes every thread waiting in receiveObject. Those that find the queue empty
		// again go back to waiting.
		objects.notifyAll();
	    }
	else
	    listener.objectReceived(ro);
    }

    int[] getServicedMessageTypes()
    {
	return types;
    }

    boolean supportsSyntaxAsSCP(String uid)
    {
	return SUPPORTED_SYNTAXES.contains(uid);
    }

    boolean supportsSyntaxAsSCU(String uid)
    {
	// Received objects are never sent back
	return false;
    }
}
