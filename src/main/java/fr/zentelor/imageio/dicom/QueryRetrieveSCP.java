/*
 * Serves incoming query and retrieve requests: messageReceived turns each find, get or move
 * request into an Operation handed to the listener, and routes cancel requests and store responses
 * back to the live Operation by message id. Each Operation is registered in its association's
 * message map through a weak OperationRef, so the map never keeps it alive, and entries of
 * collected operations are purged whenever a new Operation is built. The listener answers through
 * the Operation's send methods, ending with a final response. For get and move it calls sendObject
 * once per match, which tallies the completed, warning and failed counts those responses carry.
 * For a get, sendObject blocks until the association thread delivers the matching store response
 * through a one-slot handoff.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.Vector;

public class QueryRetrieveSCP extends SCP {

	/**
	 * Shared by every association, so a collected Operation is cleared from the association map
	 * it was put in, keyed by the message id its OperationRef saved, if the entry is still its own.
	 */
	private static ReferenceQueue queue = new ReferenceQueue();
	
	/**
	 * The id and association are copied at construction because get() returns null once the
	 * Operation is collected, and the purge still needs them to find the map entry.
	 */
	private static class OperationRef extends WeakReference {
		final int mid;
		final Association association;
		OperationRef(Operation obj) {
			super(obj, queue);
			this.mid = obj.messageId;
			this.association = obj.association;
		}
	}
	
	/**
	 * One find, get or move request received on an association; in this code it is built only by
	 * messageReceived, which registers it under the request's message id so later cancel and
	 * store-response messages can reach it.
	 */
	public class Operation {
		
		private boolean canceled = false;
		private final Association association;
		public final Identifier identifier;
		private final int messageId;
		private final String moveDest;
		/**
		 * Updated only by sendObject and reported in every retrieve response; for example three
		 * objects, one raising a warning and one throwing DicomException, give completed 1,
		 * warning 1, failed 1.
		 */
		private int nbCompleted, nbFailed, nbWarning;
		private void cancel() { canceled = true; }
		/**
		 * Set when a cancel request naming this message id arrives; nothing here stops the work,
		 * so the listener has to poll it and stop sending.
		 */
		public boolean isCanceled() { return canceled; }
		/**
		 * Set by sendObject when the move destination is not in the AE registry; it makes the
		 * final retrieve response use the unknown-destination status instead of the count-based
		 * one.
		 */
		private boolean unknownAE = false;
		private Vector failedUID = new Vector();
		private int model;
		/**
		 * One-slot mailbox for a store response, filled by storeRspReceived on the association
		 * thread and emptied by sendObject, both under storeRspLock.
		 */
		private ReceivedMessage storeRsp;
		
		private Operation(Association association, Identifier identifier, int messageId, String moveDest) {
			this.association = association;
			this.identifier = identifier;
			this.messageId = messageId;
			this.moveDest = moveDest;
			this.model = identifier.getModel();
			// A later request that reuses the same message id replaces this entry.
			association.messages.put(new Integer(messageId), new OperationRef(this));
			// drop entries of operations that have been garbage collected
			OperationRef r;
			while ((r = (OperationRef) queue.poll()) != null) r.association.messages.remove(new Integer(r.mid), r);
		}
		
		public void sendQueryResponsePending(Identifier id) throws IOException {
			// Pending status, one matching identifier per response; the listener sends one per
			// match before the final response.
			sendQueryResponse(0xff00, id.ds);
		}
		
		public void sendQueryResponseFinal() throws IOException {
			// Success status with no data set, which ends the requester's find loop.
			sendQueryResponse(0x0000, null);
		}
		
		public void sendQueryResponse(int status, DataSet ds) throws IOException {
			DataSet cs = new DataSet();
			cs.add(0x0002, Identifier.FIND_UID[model]);
			cs.add(0x0100, 0x8020);
			cs.add(0x0120, messageId);
			// 0x0101 tells the peer no data set follows, 0x0102 that ds is sent after the command.
			cs.add(0x0800, ds == null ? 0x0101 : 0x0102);
			cs.add(0x0900, status);
			// Added after every other element so the length it records covers them all.
			cs.add(0, cs.getLength());
			association.sendMessage(Identifier.FIND_UID[model], cs, ds, true);
		}
		
		public void sendRetrieveResponsePending(int nr) throws IOException {
			sendRetrieveResponse(0xff00, null, nr);
		}
		
		public void sendRetrieveResponseFinal() throws IOException {
			// A missing move destination takes priority over the counts; otherwise success needs
			// zero failures and zero warnings, and any failure or warning gives 0xb000 with the
			// failed instance UIDs attached.
			if (unknownAE) {
				DataSet ds = new DataSet();
				ds.add(0x00080058, failedUID.toArray());
				sendRetrieveResponse(0xa801, ds, 0);
			}
			else if (nbFailed == 0 && nbWarning == 0) sendRetrieveResponse(0x0000, null, 0);
			else {
				DataSet ds = new DataSet();
				ds.add(0x00080058, failedUID.toArray());
				sendRetrieveResponse(0xb000, ds, 0);
			}
		}
		
		public void sendRetrieveResponse(int status, DataSet ds, int nr) throws IOException {
			DataSet cs = new DataSet();
			// A null moveDest marks a get, so it selects between the get and move SOP class and
			// command field.
			if (moveDest == null) {
				cs.add(0x0002, Identifier.GET_UID[model]);
				cs.add(0x0100, 0x8010);
			}
			else {
				cs.add(0x0002, Identifier.MOVE_UID[model]);
				cs.add(0x0100, 0x8021);
			}
			cs.add(0x0900, status);
			cs.add(0x0800, ds == null ? 0x0101 : 0x0102);
			cs.add(0x0120, messageId);
			// The remaining count goes out with pending status, and with cancel status only when
			// nr is non-negative; sendRetrieveResponse(0xfe00, ds, -1) omits it.
			if (status == 0xff00 || (status == 0xfe00 && nr >= 0)) cs.add(0x1020, nr);
			cs.add(0x1021, nbCompleted);
			cs.add(0x1022, nbFailed);
			cs.add(0x1023, nbWarning);
			cs.add(0, cs.getLength());
			// The SOP class string was just put into cs, so it is read back instead of repeating
			// the get/move choice.
			association.sendMessage(cs.findString(0x0002), cs, ds, true);
		}
		
		private Object storeRspLock = new Object();
		/**
		 * Runs on the association thread; if the slot still holds an unread response it waits
		 * until sendObject takes it, so a response is never overwritten.
		 */
		private void storeRspReceived(ReceivedMessage storeRsp) {
			synchronized (storeRspLock) {
				try {
					while (this.storeRsp != null) storeRspLock.wait();
				} catch (InterruptedException e) {
					throw new Error(e);
				}
				this.storeRsp = storeRsp;
				storeRspLock.notify();
			}
		}
		
		/**
		 * Forwards every warning to the caller's listener while noting that one occurred, so
		 * sendObject counts the sub-operation as a warning instead of completed.
		 */
		private class WarningWrapper implements DicomWarningListener {
			boolean warningOccured = false;
			final DicomWarningListener wl;
			WarningWrapper(DicomWarningListener wl) { this.wl = wl; }
			public void warning(String type, String msg) {
				warningOccured = true;
				wl.warning(type, msg);
			}
			public void warning(int category, String cat, String msg) {
				warningOccured = true;
				wl.warning(category, cat, msg);
			}
		}
		
		/**
		 * Sends one matching object as a store sub-operation, back to the requester for a get or
		 * to the move destination for a move. Any DicomException, including the
		 * unknown-destination one thrown below, is caught and counted as failed with the object's
		 * instance UID recorded; an IOException propagates and leaves the counts unchanged.
		 */
		void sendObject(DicomObject obj, DicomWarningListener wl) throws DicomException, IOException {
			try {
				WarningWrapper warningListener = new WarningWrapper(wl);
				if (moveDest == null) {
					// For C-GET the store response comes in through messageReceived on another
					// thread, so this waits for storeRspReceived to fill the slot.
					// The C-STORE-RSP answers the C-STORE's own message id, so this operation is
					// registered under it too, before the association thread can read the response.
					int rq;
					synchronized (association) {
						rq = StorageSCU.sendRqInAssoc(obj, warningListener, association, null, 0);
						association.messages.put(new Integer(rq), new OperationRef(this));
					}
					ReceivedMessage storeRsp;
					synchronized (storeRspLock) {
						try {
							while (this.storeRsp == null) storeRspLock.wait();
						} catch (InterruptedException e) {
							throw new DicomException("EnvironmentError", "Interrupted");
						}
						// Taking the response clears the slot, and notify wakes a storeRspReceived
						// waiting to deliver the next one.
						storeRsp = this.storeRsp;
						this.storeRsp = null;
						storeRspLock.notify();
					}
					// Unregisters the store request id once its response is in; the operation
					// stays registered under its own request id.
					association.messages.remove(new Integer(rq));
					StorageSCU.processRsp(storeRsp, warningListener, rq);
				}
				else {
					PeerAE peer = server.getAERegistry().getPeerAE(moveDest);
					// unknownAE is set before throwing so the final response reports the unknown
					// destination, while the catch below also counts the object as failed.
					if (peer == null) { unknownAE = true; throw new DicomException("ServiceError", "Unknown AE " + moveDest); }
					// The move originator is the peer that asked for the C-MOVE.
					new StorageSCU(peer).store(obj, warningListener, association.associate_rq.callingAE, messageId);
				}
				if (warningListener.warningOccured) nbWarning++;
				else nbCompleted++;
			}
			catch (DicomException e) {
				nbFailed++;
				failedUID.add(obj.sopInstance);
			}
		}
	}
	
	/**
	 * Command field values dispatched here: find, cancel, get and move requests, plus the store
	 * responses that come back during a get.
	 */
	private static final int[] types = { 0x0020, 0x0fff, 0x0010, 0x0021, 0x8001 };
	
	private final QueryRetrieveSCPListener listener;

	public QueryRetrieveSCP(QueryRetrieveSCPListener l) { this(l, 104); }
	public QueryRetrieveSCP(QueryRetrieveSCPListener l, int port) {
		super(Server.getInstance(port));
		this.listener = l;
	}
	
	/**
	 * Registers this SCP with its server
	 */
	public void start() throws IOException { server.registerSCP(this); }
	public void stop() throws IOException { server.deregisterSCP(this); }

	/**
	 * Requests take their id from 0x0110, while cancel requests and store responses carry the id
	 * they answer in 0x0120 and are looked up in the association's map; with no entry, or a
	 * collected Operation, they are ignored.
	 */
	void messageReceived(Association a, ReceivedMessage msg) throws IOException {
		DataSet cs = msg.command;
		int msgType = cs.findInt(0x0100);
		String abstractSyntax = cs.findString(0x0002);
		switch (msgType) {
		case 0x0020:
			int index = 0;
			// The three SOP class UIDs select model 0, 1 or 2; any other UID falls back to 0, the
			// same as the first.
			if ("1.2.840.10008.5.1.4.1.2.1.1".equals(abstractSyntax)) index = 0;
			else if ("1.2.840.10008.5.1.4.1.2.2.1".equals(abstractSyntax)) index = 1;
			else if ("1.2.840.10008.5.1.4.1.2.3.1".equals(abstractSyntax)) index = 2;
			else index = 0;
			Identifier id = new Identifier(index, msg.data);
			int messageID = cs.findInt(0x0110);
			listener.queryReceived(new Operation(a, id, messageID, null));
			break;
		case 0x0fff:
			messageID = cs.findInt(0x0120);
			OperationRef r = (OperationRef) a.messages.get(new Integer(messageID));
			if (r != null) {
				Operation op = (Operation) r.get();
				if (op != null) op.cancel();
			}
			break;
		case 0x0010:
			index = 0;
			if ("1.2.840.10008.5.1.4.1.2.1.3".equals(abstractSyntax)) index = 0;
			else if ("1.2.840.10008.5.1.4.1.2.2.3".equals(abstractSyntax)) index = 1;
			else if ("1.2.840.10008.5.1.4.1.2.3.3".equals(abstractSyntax)) index = 2;
			else index = 0;
			id = new Identifier(index, msg.data);
			messageID = cs.findInt(0x0110);
			// A get builds its Operation with a null moveDest, which is how the send methods tell
			// it from a move.
			listener.retrieveReceived(new Operation(a, id, messageID, null));
			break;
		case 0x0021:
			index = 0;
			if ("1.2.840.10008.5.1.4.1.2.1.2".equals(abstractSyntax)) index = 0;
			else if ("1.2.840.10008.5.1.4.1.2.2.2".equals(abstractSyntax)) index = 1;
			else if ("1.2.840.10008.5.1.4.1.2.3.2".equals(abstractSyntax)) index = 2;
			else index = 0;
			id = new Identifier(index, msg.data);
			messageID = cs.findInt(0x0110);
			// Destination AE title from the request, resolved later against the AE registry by
			// sendObject.
			String moveDest = cs.findString(0x0600);
			listener.retrieveReceived(new Operation(a, id, messageID, moveDest));
			break;
		case 0x8001:
			messageID = cs.findInt(0x0120);
			r = (OperationRef) a.messages.get(new Integer(messageID));
			if (r != null) {
				Operation op = (Operation) r.get();
				// Reaches the Operation that sendObject registered under the store request's id.
				if (op != null) op.storeRspReceived(msg);
			}
			break;
		}
	}
	
	int[] getServicedMessageTypes() { return types; }
	
	/**
	 * Which find, get and move syntaxes are accepted is left to the listener.
	 */
	boolean supportsSyntaxAsSCP(String uid) { return listener.supportsSyntax(uid); }
	private final static Set SUPPORTED_SYNTAXES_AS_SCU = Modality.sop2mod.keySet();
	/**
	 * Storage SOP classes are offered because a get makes this side send objects on the same
	 * association.
	 */
	boolean supportsSyntaxAsSCU(String uid) { return SUPPORTED_SYNTAXES_AS_SCU.contains(uid); }
}
