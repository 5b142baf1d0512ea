package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

/**
 * ImageInputStream variant of java.util.zip.InflaterInputStream.
 */
final class ZipImageInputStream extends ImageInputStreamImpl {
	/** Actual data source */
	final ImageInputStream iis;

	/**
	 * Creates a new input stream inflating the specified stream.
	 * 
	 * @param iis
	 *          the compressed input stream
	 */
	ZipImageInputStream(ImageInputStream iis) {
		this.iis = iis;
		setByteOrder(ByteOrder.BIG_ENDIAN);
	}

	private byte[] singleByteBuf = new byte[1];
	/**
	 * Parameter true inflates raw deflate, with no zlib header or checksum, as the deflated
	 * transfer syntax encodes it.
	 */
	private Inflater inf = new Inflater(true);
	private byte[] buf = new byte[512];

	public int read() throws IOException {
		return read(singleByteBuf, 0, 1) == -1 ? -1 : singleByteBuf[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// OR of the values is negative if any bound is negative or off+len overflows.
		if ((off | len | (off + len) | (b.length - (off + len))) < 0) throw new IndexOutOfBoundsException();
		if (len == 0) return 0;
		try {
			int n;
			// Inflate can return 0 while needing input, so loop feeding it until bytes come out or
			// the stream ends.
			while ((n = inf.inflate(b, off, len)) == 0) {
				if (inf.finished() || inf.needsDictionary()) return -1;
				if (inf.needsInput()) fill();
			}
			streamPos += n;
			return n;
		} catch (DataFormatException e) {
			String s = e.getMessage();
			throw new IOException((s != null) ? s : "Invalid ZLIB data format");
		}
	}

	private void fill() throws IOException {
		int len = iis.read(buf, 0, buf.length);
		// Flushing after each read lets the source drop buffered bytes, so it is never seeked
		// back.
		iis.flush(); // discard already consumed source data
		if (len == -1) throw new EOFException("Unexpected end of ZLIB input stream");
		inf.setInput(buf, 0, len);
	}
}
