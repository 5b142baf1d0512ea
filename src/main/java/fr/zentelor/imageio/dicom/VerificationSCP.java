/*
 * Answers each received message with a fixed reply command that echoes the request's message ID
 * and reports a zero status, and it supports only one syntax UID, as SCP only.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

class VerificationSCP extends SCP {
	private static final int[] types = new int[] { 0x0030 };

	VerificationSCP(Server s) {
		super(s);
		try {
			s.registerSCP(this);
		} catch (IOException ignore) {
		}
	}

	void messageReceived(Association a, ReceivedMessage m) throws IOException {
		DataSet c = m.command;
		DataSet ds = new DataSet();
		// Affected SOP Class UID
		ds.add(0x00000002, "1.2.840.10008.1.1");
		ds.add(0x00000100, 0x8030);
		ds.add(0x00000120, c.findInt(0x00000110)); // Message ID Responded To
		ds.add(0x00000700, 0);
		ds.add(0x00000800, 0x0101); // Data Set Type
		ds.add(0x00000900, 0); // Status
		// Added last so that the length read from the data set counts every element added above.
		ds.add(0, ds.getLength()); // Group Length
		a.sendMessage("1.2.840.10008.1.1", ds, null, true);
	}

	int[] getServicedMessageTypes() {
		return types;
	}

	boolean supportsSyntaxAsSCP(String uid) {
		return "1.2.840.10008.1.1".equals(uid);
	}

	boolean supportsSyntaxAsSCU(String uid) {
		return false;
	}
}
