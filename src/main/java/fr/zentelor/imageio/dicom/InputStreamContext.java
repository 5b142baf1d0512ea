package fr.zentelor.imageio.dicom;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Stack;

import javax.imageio.stream.ImageInputStream;

/**
 * Parsing state for one input stream: transfer syntax, character encoding, raw flag, warning sink
 * and the stack of nested datasets.
 */
final class InputStreamContext {
	final ImageInputStream is;
	final TransferSyntax TS;
	final String enc;
	final boolean raw;

	private final DicomWarningListener wl;
	
	public String toString() {
		StringBuffer sb = new StringBuffer("STREAM ");
		sb.append(TS);
		sb.append(" enc=");
		sb.append(enc);
		if(raw) sb.append(" raw");
		return sb.toString();
	}

	InputStreamContext(ImageInputStream is, DicomWarningListener warnings, boolean raw)
	throws DicomException {
		this.is = is;
		enc = "ISO-8859-1";
		wl = warnings;
		this.raw = raw;
		// The first constructor always starts in implicit little endian.
		TS = TransferSyntax.IMPLICIT_LITTLEENDIAN;
	}
	
	InputStreamContext(ImageInputStream is, TransferSyntax definite_TS, DicomWarningListener warnings, boolean raw)
	throws IOException {
		// For the deflated syntax, the rest of the stream is inflated once into memory: the data
		// set is read from those bytes, and the reader seeks its frames in them.
		if (definite_TS == TransferSyntax.DEFLATED_EXPLICIT_LITTLEENDIAN) {
			ZipImageInputStream zis = new ZipImageInputStream(is);
			ByteArrayOutputStream inflated = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = zis.read(buf)) > 0; )
				inflated.write(buf, 0, n);
			this.is = new ByteArrayImageInputStream(inflated.toByteArray());
		} else {
			this.is = is;
		}
		this.raw = raw;
		enc = "ISO-8859-1";
		wl = warnings;
		TS = definite_TS;
	}

	/**
	 * Neither constructor sets byte order, so this must run before any multi-byte value is read.
	 */
	void initByteOrder() {
		is.setByteOrder((TS.bigEndian ? ByteOrder.BIG_ENDIAN
			: ByteOrder.LITTLE_ENDIAN));
	}

	/** @see javax.imageio.stream.ImageInputStream#readFully(byte[]) */
	int read(byte[] buf) throws IOException {
		// A short count is read on until buf is full; end of stream before that is an EOFException.
		is.readFully(buf);
		return buf.length;
	}

	/** @see javax.imageio.stream.ImageInputStream#readUnsignedShort() */
	int readUnsignedShort() throws IOException {
		return is.readUnsignedShort();
	}

	/** @see javax.imageio.stream.ImageInputStream#read() */
	int read() throws IOException {
		int ret = is.read();
		if (ret == -1) throw new EOFException();
		return ret;
	}

	private final byte vrBytes[] = new byte[2];
	String readVR() throws IOException {
		this.read(vrBytes);
		return new String(vrBytes, enc);
	}
	
	/** @see javax.imageio.stream.ImageInputStream#skipBytes(long) */
	long skip(long n) throws IOException {
		long ret;
		long skipped;
		// skipBytes may skip fewer bytes than asked, so it is repeated. A zero result ends the
		// loop, so the returned count can be less than n at end of stream.
		for (ret = 0; ret < n; ret += skipped) {
			skipped = is.skipBytes(n - ret);
			if (skipped == 0) break;
		}
		return ret;
	}

	void warning(String code, String text) {
		if (wl != null) wl.warning(code, text);
	}

	long getPos() throws IOException {
		return is.getStreamPosition();
	}
	
	
	final Stack ds = new Stack();  
	DataSet getCurrentDataSet() {
		return getParentDataSet(0);
	}
	
	/** Return the dataset of the n-th parent item (0 -> current dataset) */
	DataSet getParentDataSet(int n) {
		// The top of the stack is the current dataset; asking deeper than the stack returns null.
		return(ds.size() <= n) ? null : (DataSet)ds.get(ds.size() - 1 - n);
	}
}
