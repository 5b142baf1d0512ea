/*
 * Runs one DICOM listener per TCP port and routes each incoming command to the service provider
 * registered for its command field. getInstance keeps one Server per port for the whole process.
 * Providers join through registerSCP and leave through deregisterSCP, and these calls open or
 * close the listening socket as the provider count moves above or back to one. A ServerThread
 * accepts connections and wraps each in an Association, which calls back messageReceived or
 * exceptionOccured. The provider set and the type map are guarded by the Server's lock, which
 * dispatch takes only for the lookup.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Server
{
    public static final ExceptionListener DEFAULT_EXCEPTION_LISTENER = new ExceptionListener() {
        public void exceptionOccured(Exception e)
        {
            System.err.print("SERVER ERROR: ");
            e.printStackTrace();
        }
    };

    /**
     * Boxed port number to Server. Entries are never removed, so every caller naming a port shares
     * one instance.
     */
    private static final HashMap servers = new HashMap();

    private ServerSocket ss;
    private final HashSet providers = new HashSet();
    /**
     * Maps each command field value, as a boxed Integer, to the one SCP that handles it.
     */
    private final HashMap serviced_types = new HashMap();
    private ExceptionListener el = DEFAULT_EXCEPTION_LISTENER;
    private Thread th;
    boolean raw = false;

    private final int port;
    
    private final AERegistry aeRegistry = new AERegistry();

    /**
     * Synchronized on the class so that two threads asking for the same new port cannot build two
     * servers.
     */
    static synchronized Server getInstance(int port)
    {
	Integer p = new Integer(port);
	Server s = (Server) servers.get(p);
	if (s != null)
	    return s;

	s = new Server(port);
	servers.put(p, s);
	return s;
    }

    private Server(int port)
    {
	this.port = port;
        try {
            aeRegistry.registerAE(Plugin.getApplicationTitle(), InetAddress.getLocalHost(), port);
        } catch (UnknownHostException e) {
            // local host name could not be resolved; the AE stays unregistered
        }
	new VerificationSCP(this);
    }
    
    public AERegistry getAERegistry() {
        return aeRegistry;
    }

    /**
     * A null listener is accepted and silences reports, since exceptionOccured checks for null.
     */
    public void setExceptionListener(ExceptionListener el)
    {
	this.el = el;
    }

    /**
     * Throws IllegalStateException while the listener thread exists. It can be changed again after
     * stop, which sets th back to null.
     */
    public synchronized void setRawValues(boolean raw)
    {
	if (th != null)
	    throw new IllegalStateException("Server already started");
	this.raw = raw;
    }

    synchronized void registerSCP(SCP scp) throws IOException
    {
	int[] list = scp.getServicedMessageTypes();

	for (int i=0; i<list.length; i++) {
	    Integer type = new Integer(list[i]);
	    // Each message type may belong to one SCP only; the same SCP may register again, as a
	    // DicomReader starts its StorageSCP input for each object. The whole list is checked
	    // first, so that on a clash nothing of this SCP is registered.
	    if (serviced_types.containsKey(type) && serviced_types.get(type) != scp)
		throw new IllegalStateException
		    ("An SCP has already been registered with message type " +
		     type);
	}
	providers.add(scp);
	for (int i=0; i<list.length; i++)
	    serviced_types.put(new Integer(list[i]),scp);

	// The socket opens only while more than one provider is held, and start does nothing if the
	// thread already runs.
	if (providers.size() > 1)
	    start();
    }

    synchronized void deregisterSCP(SCP scp) throws IOException
    {
	providers.remove(scp);
	int[] list = scp.getServicedMessageTypes();
	// Only the types that this SCP holds are removed.
	for (int i=0; i<list.length; i++)
	    if (serviced_types.get(new Integer(list[i])) == scp)
		serviced_types.remove(new Integer(list[i]));
	// Stops when at most one provider remains, mirroring the start condition in registerSCP.
	if (providers.size() <= 1)
	    stop();
    }

    /**
     * True if any registered provider accepts the syntax in that role, and false when none are
     * registered.
     */
    synchronized boolean supportsSyntaxAsSCU(String uid)
    {
	for (Iterator i = providers.iterator(); i.hasNext(); )
	    if (((SCP) i.next()).supportsSyntaxAsSCU(uid))
		return true;
	return false;
    }

    synchronized boolean supportsSyntaxAsSCP(String uid)
    {
	for (Iterator i = providers.iterator(); i.hasNext(); )
	    if (((SCP) i.next()).supportsSyntaxAsSCP(uid))
		return true;
	return false;
    }

    private synchronized void start() throws IOException
    {
	if (th == null) {
	    ss = new ServerSocket(port);
	    th = new ServerThread(this);
	    th.start();
	}
    }

    private synchronized void stop() throws IOException
    {
	if (th != null) {
	    // Closing the socket makes the blocked accept throw SocketException, which ends the
	    // thread. join then waits for it before the fields are cleared, so a later start opens a
	    // fresh socket.
	    ss.close();
	    try {
		th.join();
	    } catch (InterruptedException e) {
	    }
	    th = null;
	    ss = null;
	}
    }

    private void exceptionOccured(Exception e)
    {
	if (el != null)
	    el.exceptionOccured(e);
    }

    private static class ServerThread extends Thread
    {
	private final Server server;

	ServerThread(Server server)
	{
	    super("Server");
	    this.server = server;
	    setDaemon(Plugin.serversAreDaemons());
	}

	public void run()
	{
	    try {
		while (true) {
		    Socket s;
		    try {
			s = server.ss.accept();
		    } catch (SocketException e) {
			// This is the normal exit, taken after stop closes the socket.
			return;
		    }
		    try { 
			new Association(s, server);
		    } catch (IOException e) {
			// A failed association setup is reported and its socket closed, and the loop keeps
			// accepting.
			server.exceptionOccured(e);
			try { s.close(); } catch (IOException e2) {}
		    }
		}
	    } catch (IOException e) {
		// Any other I/O failure is reported, and ends the loop and closes the listening socket.
		server.exceptionOccured(e);
		try {
		    server.ss.close();
		} catch (IOException e2) {
		}
	    }
	}
    }
    
    void exceptionOccured(Association asc, Exception e)
    {
	// The association is aborted before the listener hears of the error.
	asc.abort();
	exceptionOccured(e);
    }

    void messageReceived(Association asc, ReceivedMessage msg)
	throws IOException
    {
	// A null message is answered by releasing the association.
	if (msg == null)
	    asc.release();
	else {
	    // The command field value is used as the key as it is, so it finds an SCP only when it
	    // equals one of the boxed Integer keys.
	    Object type = msg.command.findValue(0x0100/*Tag.COMMAND_FIELD*/);
	    SCP scp;
	    // Only the lookup holds the lock. The SCP runs outside it, so a long handler does not
	    // block registration, deregistration or other dispatches.
	    synchronized (this) {
		scp = (SCP) serviced_types.get(type);
	    }
	    if (scp != null)
		scp.messageReceived(asc, msg);
	    else
		exceptionOccured(new DicomException("ProtocoleViolation",
			"Server on port " + port + " received an unexpected" +
			" command: type " + type));
	}
    }
}
