/*
 * Registers the DICOM reader with Image I/O by declaring the format's names, suffix, MIME type,
 * metadata format and input types. It recognizes streams by the marker after the 128-byte preamble
 * and creates a new DicomReader on each request.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public final class DicomReaderSpi extends ImageReaderSpi {
	private static final byte[] HEADER = "DICM".getBytes();
	private static final int PREAMBLE = 128;

	public DicomReaderSpi() {
		super();

		vendorName = "Zentelor";
		version = "1.07";
		names = new String[] { "dicom" };
		MIMETypes = new String[] { "application/dicom" } ;
		nativeStreamMetadataFormatClassName =
					"fr.zentelor.imageio.dicom.DicomMetadataFormat";
		nativeStreamMetadataFormatName =
					"fr_zentelor_imageio_dicom_1.0";
		pluginClassName = "fr.zentelor.imageio.dicom.DicomReader";
		suffixes = new String[] { "dcm" };
		supportsStandardStreamMetadataFormat =
					true;
		// These types must match what DicomReader.setInput accepts.
		inputTypes = new Class[] {
			ImageInputStream.class,
			StorageSCP.class,
			ReceivedObject.class
		};
		writerSpiNames = new String[] {
			"fr.zentelor.imageio.dicom.DicomWriterSpi"
		};
	}

	public String getDescription(Locale locale) {
		return "DICOM V3.0 reader";
	}

	/**
	 * Consumes the preamble and the marker bytes, and returns false when fewer than 128 preamble
	 * bytes can be skipped.
	 */
	static boolean readHeader(ImageInputStream iis) throws IOException {
		if (iis.skipBytes(PREAMBLE) != PREAMBLE)
			return false;
		byte[] buff = new byte[HEADER.length];
		iis.readFully(buff);
		return Arrays.equals(buff, HEADER);
	}

	/**
	 * Storage listeners and received objects are always accepted; streams are probed between mark
	 * and reset so the caller's position is kept, and a read error such as a short stream counts
	 * as not decodable.
	 */
	public boolean canDecodeInput(Object source) throws IOException {
		if (source instanceof StorageSCP ||
		    source instanceof ReceivedObject)
			return true;
		if (!(source instanceof ImageInputStream))
			return false;
		ImageInputStream iis = (ImageInputStream) source;
		iis.mark();
		try {
			return readHeader(iis);
		} catch(IOException e) {
			return false;
		} finally {
			iis.reset();
		}
	}

	public ImageReader createReaderInstance(Object extension) {
		return new DicomReader(this);
	}
}
