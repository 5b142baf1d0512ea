/*
 * Sends one DICOM object to a remote peer as a C-STORE request and checks the answer. store opens
 * an association offering only the object's SOP class in the SCU role, with the supported output
 * transfer syntaxes. It sends the request through sendRqInAssoc, waits for one reply and passes it
 * to processRsp, releasing the association in every case. processRsp turns failure statuses into a
 * DicomException and warning statuses into calls on the warning listener.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

public class StorageSCU
{
    private final PeerAE peer;

    public StorageSCU(PeerAE peer)
    {
	this.peer = peer;
    }

    void store(DicomObject dobj, DicomWarningListener wl)
	throws DicomException, IOException
    {
	// With no move originator, the request carries no originator fields.
	store(dobj, wl, null, 0);
    }

    void store(DicomObject dobj, DicomWarningListener wl,
	       String originator, int originatorMessageId)
	throws DicomException, IOException
    {
	AbstractSyntax asbs[] = new AbstractSyntax[1];
	asbs[0] = new AbstractSyntax
	    (/*AbstractSyntax.SCU_ROLE*/1, dobj.sopClass,
	     TransferSyntax.SUPPORTED_OUTPUT_UIDLIST);

	Association asc = new Association(peer, asbs, false);
	try {
	    int msgid = sendRqInAssoc
		(dobj, wl, asc, originator, originatorMessageId);

	    ReceivedMessage msg = asc.receiveMessage();
	    if (msg == null)
		throw new DicomException
		    ("ServiceError", "Association released by remote SCP");
	    processRsp(msg, wl, msgid);
	} finally { asc.release(); }
    }

    static int sendRqInAssoc(DicomObject dobj, DicomWarningListener wl, 
			     Association asc, String originator, 
			     int originatorMessageId)
	throws IOException
    {
	DataSet cmd = new DataSet();
	// Each request gets a fresh ID from the association, and processRsp later checks the reply
	// against it.
	int msgid = asc.newMessageID();
	cmd.add(0x0002/*Tag.AFFECTED_SOP_CLASS_UID*/, dobj.sopClass);
	cmd.add(0x0100/*Tag.COMMAND_FIELD*/, /*Constants.C_STORE_RQ*/1);
	cmd.add(0x0110/*Tag.MESSAGE_ID*/, msgid);
	cmd.add(0x0700/*Tag.PRIORITY*/, 0x0000/*Constants.PRIORITY_MEDIUM*/);
	cmd.add(0x0800/*Tag.DATA_SET_TYPE*/, /*Constants.DATASET_PRESENT*/0x0000);
	cmd.add(0x1000/*Tag.AFFECTED_SOP_INSTANCE_UID*/, dobj.sopInstance);

	// Originator fields are added only when an originator UID is given. originatorMessageId is
	// ignored otherwise.
	if (originator != null) {
	    cmd.add(0x1030/*Tag.MOVE_ORIGINATOR_UID*/, originator);
	    cmd.add(0x1031/*Tag.MOVE_ORIGINATOR_MESSAGE_ID*/, originatorMessageId);
	}

	cmd.add(0x0000/*Tag.COMMAND_GROUP_LENGTH*/, cmd.getLength());

	asc.sendMessage(dobj.sopClass, cmd, dobj.ds, true);
	return msgid;
    }

    static void processRsp(ReceivedMessage msg, DicomWarningListener wl,
			   int msgid)
	throws DicomException
    {
	DataSet cmd = msg.command;

	// Both checks run before the status is read, so a reply of another kind or to another request
	// is never taken as this request's outcome.
	if (cmd.findInt(0x0100/*Tag.COMMAND_FIELD*/) != /*Constants.C_STORE_RSP*/0x8001)
	    throw new DicomException("ProtocoleViolation", "Invalid response received (not a store response)");

	if (cmd.findInt(0x0120/*Tag.MESSAGE_ID_BEING_RESPONDED_TO*/) != msgid)
	    throw new DicomException("ProtocoleViolation", "Invalid store response received");

	int status = cmd.findInt(0x0900/*Tag.STATUS*/);
	if (status == 0/*Constants.SUCCESS*/) return;

	String comment = cmd.findString(0x0902/*Tag.ERROR_COMMENT*/);
	if (comment == null) comment = "No additional comment";

	String failing_ids = "Offending elements: " + Tag.tagListToString
	    (cmd.find(0x0901/*Tag.OFFENDING_ELEMENT*/));

	// "Cannot understand" is signalled by the upper 4 bits only
	if ((status >> 12) == 0xc)
	    throw new DicomException
		("ServiceError", "Cannot understand (" + comment +
		 ", " + failing_ids + ')');

	// Statuses 0xa7xx and 0xa9xx are matched on their upper byte: for example 0xa701 >> 8 is 0xa7,
	// reported as out of resources. A 0xcxxx status, such as 0xc001 >> 12 == 0xc, has already
	// thrown above.
	switch (status >> 8) {
	case 0xa7:
	    throw new DicomException
		("ServiceRefused", "Out of resources (" + comment + ")");
	case 0xa9:
	    throw new DicomException
		("ServiceError", "Data Set does not match SOP Class (" +
		 comment + ", " + failing_ids + ')');
	}

	// Three warning statuses return normally after calling wl, which must then be non-null. Any
	// other status goes to Util.genericStatus.
	switch (status) {
	case 0xb000/*COERCION_OF_DATA_ELEMENTS*/:
	    wl.warning("ServiceWarning", "Coercion of Data Elements (" +
		       comment + ", " + failing_ids + ')');
	    return;
	case 0xb007/*DATA_SET_DOES_NOT_MATCH_SOP_CLASS*/:
	    wl.warning("ServiceWarning", "Data Set does not match SOP Class (" +
		       comment + ", " + failing_ids + ')');
	    return;
	case 0xb006/*PARTIAL_COERCION_OF_DATA_ELEMENTS*/:
	    wl.warning("ServiceWarning", "Elements Discarded (" +
		       comment + ", " + failing_ids + ')');
	    return;
	}

	Util.genericStatus(cmd, wl);
    }
}
