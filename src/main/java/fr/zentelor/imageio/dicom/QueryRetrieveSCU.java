/*
 * Acts as the requesting side of query and retrieve over one association, opened at construction
 * with the find, get and move syntaxes of three models plus every storage SOP class. find, get and
 * move each send one request, then read responses synchronously until a final status, throwing
 * DicomException on refusal, error, cancel or a closed association. find collects matching
 * identifiers and get collects the objects delivered as store sub-operations, both returned as
 * iterators only after the final response; move returns nothing. Each loop treats every incoming
 * message as belonging to its own request, so calls on one instance must not overlap.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class QueryRetrieveSCU {

	final Association association;
	final DicomWarningListener wl;
	final PeerAE peer;
	
	public QueryRetrieveSCU(PeerAE peer) { this(peer, null); }
	
	public QueryRetrieveSCU(PeerAE peer, DicomReader parent) {
		this.peer = peer;
		// With no parent, wl is null and the warnings raised directly in this class are dropped.
		this.wl = parent == null ? null : parent.wl;
		// Nine slots for find, get and move under each of three models, then one per storage SOP
		// class.
		AbstractSyntax[] syntaxes = new AbstractSyntax[9 + Modality.sop2mod.size()];
		int i;
		for (i = 0; i < 9; i += 3) {
			// Presentation context ids stay odd: i = 0, 3, 6 gives 1, 3, 5, then 7, 9, 11, then
			// 13, 15, 17, and i / 3 picks the model.
			syntaxes[i] = new AbstractSyntax(2 * i + 1, Identifier.FIND_UID[i / 3], TransferSyntax.SUPPORTED_OUTPUT_UIDLIST);
			syntaxes[i + 1] = new AbstractSyntax(2 * i + 3, Identifier.GET_UID[i / 3], TransferSyntax.SUPPORTED_OUTPUT_UIDLIST);
			syntaxes[i + 2] = new AbstractSyntax(2 * i + 5, Identifier.MOVE_UID[i / 3], TransferSyntax.SUPPORTED_OUTPUT_UIDLIST);
		}
		for (Iterator it = Modality.sop2mod.keySet().iterator(); it.hasNext(); ) {
			// Storage classes fill the slots after index 8 and use the supported input transfer
			// syntaxes, since objects arrive on them during a get.
			syntaxes[i++] = new AbstractSyntax(2 * i + 1, (String) it.next(), TransferSyntax.getSupportedInputAsUidList(), 2);
		}
		// Without a parent reader, values are decoded.
		association = new Association(peer, syntaxes, parent != null && parent.raw);
	}
	
	/**
	 * Results are buffered, so nothing is returned until the success status; each pending
	 * response, 0xff00 or 0xff01, adds one identifier.
	 */
	public Iterator find(Identifier id) throws IOException {
		String SOPClassUID = Identifier.FIND_UID[id.model];
		DataSet cs = new DataSet();
		cs.add(0x0002, SOPClassUID);
		cs.add(0x0100, 0x0020);
		cs.add(0x0110, association.newMessageID());
		// Medium priority (0), and 0x0102 marks that the identifier follows the command.
		cs.add(0x0700, 0x0000);
		cs.add(0x0800, 0x0102);
		cs.add(0, cs.getLength());
		association.sendMessage(SOPClassUID, cs, id.ds, false);
		ArrayList list = new ArrayList();
		for (;;) {
			ReceivedMessage msg = association.receiveMessage();
			// A null message means the peer dropped the association, so it is released here before
			// the error is raised.
			if (msg == null) {
				close();
				throw new DicomException("ServiceError", "Association closed by remote SCP");
			}
			DataSet rsp = msg.command;
			int status = rsp.findInt(0x0900);
			if (status == 0x0000) break;
			if (status == 0xff00) {
				list.add(new Identifier(id.model, msg.data));
			}
			else if (status == 0xff01) {
				if (wl != null) wl.warning("ServiceWarning", "One or more optional keys were not supported for existence and/or matching");
				list.add(new Identifier(id.model, msg.data));
			}
			else if (status == 0xfe00) throw new DicomException("ServiceError", "Canceled");
			else if (status == 0xa700) {
				String v = rsp.findString(0x0902);
				if (v == null) v = "No additional comment";
				throw new DicomException("ServiceRefused", "Out of resources (" + v + ")");
			}
			else if (status == 0xa900) {
				String v = rsp.findString(0x0902);
				if (v == null) v = "No additional comment";
				throw new DicomException("ServiceError", "Identifier does not match SOP Class (" + v + ", offending elements: " + Tag.tagListToString(rsp.find(0x0901)) + ")");
			}
			else if (status>>12 == 12) {
				String v = rsp.findString(0x0902);
				if (v == null) v = "No additional comment";
				throw new DicomException("ServiceError", "Unable to process (" + v + ", offending elements: " + Tag.tagListToString(rsp.find(0x0901)) + ")");
			}
			else Util.genericStatus(rsp, wl);
		}
		return list.iterator();
	}
	
	/**
	 * The peer delivers matches as store requests interleaved with pending get responses; each is
	 * kept and acknowledged before the next message is read, and the list is returned after a
	 * success or 0xb000 status.
	 */
	public Iterator get(Identifier id) throws IOException {
		String SOPClassUID = Identifier.GET_UID[id.model];
		DataSet cs = new DataSet();
		int messageID = association.newMessageID();
		cs.add(0x0002, SOPClassUID);
		cs.add(0x0100, 0x0010);
		cs.add(0x0110, messageID);
		cs.add(0x0700, 0x0000);
		cs.add(0x0800, 0x0102);
		cs.add(0, cs.getLength());
		association.sendMessage(SOPClassUID, cs, id.ds, true);
		ArrayList list = new ArrayList();
		for (;;) {
			ReceivedMessage msg = association.receiveMessage();
			if (msg == null) {
				close();
				throw new DicomException("ServiceError", "Association closed by remote SCP");
			}
			DataSet rsp = msg.command;
			int type = rsp.findInt(0x0100);
			if (type == 1) {
				// incoming C-STORE sub-operation: keep the object and acknowledge it
				String sopClass = rsp.findString(0x0002);
				String sopInstance = rsp.findString(0x1000);
				list.add(new ReceivedObject(msg, sopClass, sopInstance));
				DataSet rs = new DataSet();
				rs.add(0x0002, sopClass);
				rs.add(0x0100, 0x8001);
				// The store response echoes the store request's own message id, not the get's.
				rs.add(0x0120, rsp.findInt(0x0110));
				rs.add(0x0700, 0x0000);
				rs.add(0x0800, 0x0101);
				// Reports 0xb006 when reading the object raised warnings, otherwise success.
				rs.add(0x0900, msg.warnings.hasSome() ? 0xb006 : 0x0000);
				rs.add(0x1000, sopInstance);
				rs.add(0, rs.getLength());
				association.sendMessage(sopClass, rs, null, true);
				continue;
			}
			// Anything other than a store request or a get response to this request's id is a
			// protocol violation, so a stale response from an earlier call aborts this one.
			if (type != 0x8010) throw new DicomException("ProtocoleViolation", "Unexpected command received: " + type);
			if (rsp.findInt(0x0120) != messageID) throw new DicomException("ProtocoleViolation", "Get response to a message id not sent");
			int status = rsp.findInt(0x0900);
			if (status == 0x0000) break;
			// Pending responses carry only progress counts, which are not read here.
			if (status == 0xff00) continue;
			else if (status == 0xfe00) throw new DicomException("ServiceError", "Canceled");
			else {
				String v = rsp.findString(0x0902);
				if (v == null) v = "No additional comment";
				if (status == 0xa701) {
					throw new DicomException("ServiceRefused", "Out of Resources - Unable to calculate number of matches (" + v + ")");
				}
				else if (status == 0xa702) {
					throw new DicomException("ServiceError", "Out of Resources - Unable to perform suboperations");
				}
				else if (status == 0xa900) {
					throw new DicomException("ServiceError", "Identifier does not match SOP Class (" + v + ", offending elements: " + Tag.tagListToString(rsp.find(0x0901)) + ")");
				}
				else if ((status & 0xf000) == 0xc000) {
					throw new DicomException("ServiceError", "Unable to process (" + v + ", offending elements: " + Tag.tagListToString(rsp.find(0x0901)) + ")");
				}
				else if (status != 0xb000) {
					Util.genericStatus(rsp, wl);
				}
				else {
					if (wl != null) wl.warning("ServiceWarning", null);
					break;
				}
			}
		}
		return list.iterator();
	}
	
	public void move(Identifier id) throws IOException { move(id, null); }
	
	public void move(Identifier id, String destinationAE) throws IOException {
		// Without an explicit destination, the peer's callingAE becomes the move destination.
		if (destinationAE == null) destinationAE = peer.callingAE;
		String SOPClassUID = Identifier.MOVE_UID[id.model];
		DataSet cs = new DataSet();
		int messageID = association.newMessageID();
		cs.add(0x0002, SOPClassUID);
		cs.add(0x0100, 0x0021);
		cs.add(0x0110, messageID);
		cs.add(0x0700, 0x0000);
		cs.add(0x0800, 0x0102);
		cs.add(0x0600, destinationAE);
		cs.add(0, cs.getLength());
		association.sendMessage(SOPClassUID, cs, id.ds, true);
		for (;;) {
			ReceivedMessage msg = association.receiveMessage();
			if (msg == null) {
				close();
				throw new DicomException("ServiceError", "Association closed by SCP");
			}
			DataSet rsp = msg.command;
			int type = rsp.findInt(0x0100);
			// Unlike get, no store requests are accepted here; any command other than a move
			// response ends the call with a protocol violation.
			if (type != 0x8021) throw new DicomException("ProtocoleViolation", "Unexpected command received: " + type);
			if (rsp.findInt(0x0120) != messageID) throw new DicomException("ProtocoleViolation", "Move response to a message id not sent");
			int status = rsp.findInt(0x0900);
			if (status == 0x0000) break;
			if (status == 0xff00) continue;
			else if (status == 0xfe00) throw new DicomException("ServiceError", "Canceled");
			else {
				String v = rsp.findString(0x0902);
				if (v == null) v = "No additional comment";
				if (status == 0xa701) {
					throw new DicomException("ServiceRefused", "Out of Resources - Unable to calculate number of matches (" + v + ")");
				}
				else if (status == 0xa702) {
					throw new DicomException("ServiceError", "Out of Resources - Unable to perform suboperations");
				}
				else if (status == 0xa801) {
					throw new DicomException("ServiceError", "Move Destination unknown (" + v + ")");
				}
				else if (status == 0xa900) {
					throw new DicomException("ServiceError", "Identifier does not match SOP Class (" + v + ", offending elements: " + Tag.tagListToString(rsp.find(0x0901)) + ")");
				}
				else if ((status & 0xf000) == 0xc000) {
					throw new DicomException("ServiceError", "Unable to process (" + v + ", offending elements: " + Tag.tagListToString(rsp.find(0x0901)) + ")");
				}
				else if (status != 0xb000) {
					Util.genericStatus(rsp, wl);
				}
				else {
					if (wl != null) wl.warning("ServiceWarning", null);
					break;
				}
			}
		}
	}
	
	/**
	 * Releases the association; finalize repeats this for instances never closed and discards any
	 * IOException.
	 */
	public void close() throws IOException { association.release(); }
	
	protected void finalize() throws Throwable {
		try { close(); } catch (IOException e) { }
	}
}
