/*
 * Writes a data set to an image output stream: write sets the byte order from the transfer syntax
 * first, then lets each value of the data set write itself through this context.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.imageio.stream.ImageOutputStream;

final class OutputStreamContext {
	final ImageOutputStream os;
	final TransferSyntax TS;
	final DataSet ds;
	final boolean strict;

	OutputStreamContext(ImageOutputStream os, TransferSyntax TS, DataSet ds, boolean strict) {
		this.os = os;
		this.TS = TS;
		this.ds = ds;
		this.strict = strict;
	}

	void initByteOrder() {
		os.setByteOrder((TS.bigEndian ? ByteOrder.BIG_ENDIAN
				: ByteOrder.LITTLE_ENDIAN));
	}
	
	void write() throws DicomException, IOException {
		this.initByteOrder();
		for (Iterator i = ds.values().iterator(); i.hasNext(); ) {
			((DataElement)i.next()).write(this);
		}
	}	
}
