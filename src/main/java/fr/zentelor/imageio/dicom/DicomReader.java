/*
 * Decodes DICOM objects into Java Image I/O images, with one image per frame. The input can be an
 * image stream, a storage listener that yields a received object, or an already received object.
 * readObj parses that input once and caches the parsed object, and ImageInfo, built from the pixel
 * attributes, fixes the sample and color models and locates each frame. A frame is copied from
 * native samples, expanded from RLE, or handed to a delegate reader for other encapsulated
 * syntaxes, and each decoded frame gets a banner drawn over it before completion is reported.
 * setInput clears the cache, so the next call parses the new input.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.font.GlyphVector;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Every query first calls readObj, so any public method may trigger parsing or, for a storage
 * listener, a blocking wait for an object.
 */
public class DicomReader extends ImageReader {
	// DICOM tags, as (group << 16) | element
	private static final int TAG_SamplesPerPixel = 0x00280002;
	private static final int TAG_PhotometricInterpretation = 0x00280004;
	private static final int TAG_PlanarConfiguration = 0x00280006;
	private static final int TAG_NumberOfFrames = 0x00280008;
	private static final int TAG_Rows = 0x00280010;
	private static final int TAG_Columns = 0x00280011;
	private static final int TAG_BitsAllocated = 0x00280100;
	private static final int TAG_BitsStored = 0x00280101;
	private static final int TAG_HighBit = 0x00280102;
	private static final int TAG_PixelRepresentation = 0x00280103;
	private static final int TAG_RedPaletteColorLookupTableDescriptor = 0x00281101;
	private static final int TAG_GreenPaletteColorLookupTableDescriptor = 0x00281102;
	private static final int TAG_BluePaletteColorLookupTableDescriptor = 0x00281103;
	private static final int TAG_RedPaletteColorLookupTableData = 0x00281201;
	private static final int TAG_GreenPaletteColorLookupTableData = 0x00281202;
	private static final int TAG_BluePaletteColorLookupTableData = 0x00281203;
	private static final int TAG_PixelData = 0x7FE00010;
	/**
	 * Item tag, in the form produced by joining the two 16-bit halves read from the stream; it
	 * precedes the basic offset table and each encapsulated fragment.
	 */
	private static final int TAG_Item = 0xFFFEE000;

	/**
	 * Parsed object cached for the current input; it is null until readObj runs and again after
	 * setInput.
	 */
	private DicomObject	obj;
	/**
	 * Stream that pixel data are read from; after parsing it is taken from the parsed or received
	 * object rather than from the raw input.
	 */
	private ImageInputStream	stream;
	/**
	 * Stays null when the object holds no readable frame, which makes the size getters return 0
	 * and reads throw IndexOutOfBoundsException.
	 */
	private ImageInfo	info;
	/**
	 * Delegate decoder for encapsulated syntaxes other than RLE; ImageInfo creates it, and
	 * setInput and dispose detach it.
	 */
	private ImageReader	helper;

	/**
	 * Forwards parser warnings as ImageReader warnings, prefixing the message with the localized
	 * key; the numbered variant drops its number.
	 */
	final DicomWarningListener wl = new DicomWarningListener() {
		public void warning(String key, String message) {
			processWarningOccurred(DicomException.localize(key)+": "+message);
		}
		public void warning(int number, String key, String message) {
			warning(key, message);
		}
	};
	/**
	 * Only consulted for ImageInputStream input and only at the first parse, so it must be set
	 * before any query on a new input.
	 */
	boolean	raw = false;

	DicomReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	/**
	 * Sets raw mode, used when parsing an ImageInputStream input.
	 */
	public void setRawMode(boolean newMode) {
		raw = newMode;
	}

	/**
	 * Parses at most once per input: a non-null obj means the current input was already handled.
	 */
	private void readObj() throws IOException {
		if (obj != null)
			return;

		if (input instanceof ReceivedObject) {
			ReceivedObject ro = (ReceivedObject) input;
			obj = ro.obj;
			stream = ro.iis;
			// re-raise all non-fatal errors during reception
			// through the ImageReader
			ro.warnings.dump(wl);
		} else if (input instanceof ImageInputStream) {
			stream = (ImageInputStream) input;
			obj = new DicomObject(stream, wl, raw);
			stream = obj.iis;
		} else {
			// Not an ImageInputStream, so must be a StorageSCP
			StorageSCP scp = (StorageSCP) input;
			// Starts the listener and blocks until an object is received.
			scp.start();
			ReceivedObject r;
			try {
				r = scp.receiveObject();
			} catch(InterruptedException e) {
				// Interruption is rethrown as an InterruptedIOException carrying the cause, so it
				// fits the IOException signature of every caller.
				InterruptedIOException e2 =
					new InterruptedIOException();
				e2.initCause(e);
				throw e2;
			}
			// re-raise all non-fatal errors during reception
			// through the ImageReader
			r.warnings.dump(wl);
			obj = r.obj;
			stream = r.iis;
		}
		// The frame count is 0 when the pixel data value is not a PixelData; otherwise it is
		// NumberOfFrames, and when that reads 0 a single frame is assumed if Rows is positive.
		int nbf;
		// Check that we can handle this object
		if (!(obj.ds.findValue(TAG_PixelData) instanceof PixelData))
			nbf = 0;
		else {
			nbf = obj.ds.findInt(TAG_NumberOfFrames);
			if (nbf == 0) {
				if (obj.ds.findInt(TAG_Rows) > 0)
					nbf = 1;
			}
		}
		// ImageInfo is built only when there is at least one frame; its constructor throws
		// DicomException for unsupported or inconsistent attributes.
		if (nbf > 0)
			info = new ImageInfo(nbf, obj.ds);
	}

	public int getHeight(int imageIndex) throws IOException {
		readObj();
		return info == null ? 0 : info.height;
	}
	public int getWidth(int imageIndex) throws IOException {
		readObj();
		return info == null ? 0 : info.width;
	}

	public SampleModel getSampleModel(int imageIndex) throws IOException {
		readObj();
		return info == null ? null : info.sampleModel;
	}

	public ColorModel getColorModel(int imageIndex) throws IOException {
		readObj();
		return info == null ? null : info.colorModel;
	}

	/**
	 * All attributes are exposed as stream metadata, so no per-frame metadata is given.
	 */
	public IIOMetadata getImageMetadata(int imageIndex) {
		return null;
	}

	public IIOMetadata getStreamMetadata() throws IOException {
		return getDicomMetadata();
	}

	public DicomMetadata getDicomMetadata() throws IOException {
		readObj();
		return new DicomMetadata(obj);
	}

	/**
	 * Offers a single type, the models ImageInfo derived, which all frames share.
	 */
	public Iterator getImageTypes(int imageIndex) throws IOException {
		readObj();
		if (info == null || imageIndex >= info.nbFrames)
			throw new IndexOutOfBoundsException();
		List typeList = new ArrayList(1);
		typeList.add(new ImageTypeSpecifier(info.colorModel,
						    info.sampleModel));
		return typeList.iterator();
	}

	public Iterator getTransformedImageTypes(int imageIndex)
					throws IOException {
		readObj();
		if (info == null || imageIndex >= info.nbFrames)
			throw new IndexOutOfBoundsException();
		List typeList = new ArrayList(1);
		DicomObject.ApplyLUTTarget alt = new DicomObject.ApplyLUTTarget(info.sampleModel,
							info.colorModel);
		// applyLUT is first tried against the models alone; when it returns false, the frame is
		// fully decoded and applyLUT runs again on the decoded image, so this call can cost a
		// complete frame decode.
		if (!obj.applyLUT(alt, imageIndex, wl)) {
			alt = new DicomObject.ApplyLUTTarget(read(imageIndex, null));
			obj.applyLUT(alt, imageIndex, wl);
		}
		typeList.add(new ImageTypeSpecifier(alt.cm, alt.sm));
		return typeList.iterator();
	}

	/**
	 * allowSearch is ignored because the frame count is known once the object is parsed.
	 */
	public int getNumImages(boolean allowSearch) throws IOException {
		readObj();
		return info == null ? 0 : info.nbFrames;
	}

	private DataBufferShort changeUShortToShort(DataBuffer db) {
		DataBufferUShort dbus = (DataBufferUShort) db;
		return new DataBufferShort(dbus.getBankData(), dbus.getSize(),
					   dbus.getOffsets());
	}

	/**
	 * Pixel layout of the parsed object: derived once from the data set, it fixes the models
	 * shared by all frames and keeps frame start positions, which are filled lazily as frames are
	 * read.
	 */
	private class ImageInfo {
		final int	nbFrames;
		final int	bitsAllocated;
		int	bitsStored;

		final int	height;
		final int	width;
		final int	shift;
		final int	pixelRepresentation;
		final PixelData	data;
		final int	type;
		final ColorModel	colorModel;
		final SampleModel	sampleModel;
		/**
		 * Stream position of each frame; only the entries below nextIndex are valid.
		 */
		final long[]	offsets;
		final boolean	br_subsampled;
		/**
		 * Set when a delegate yields unsigned 16-bit samples for signed data narrower than 16
		 * bits, so the sign bit must be extended after decoding.
		 */
		boolean	need_sign_propagation = false;
		int	nextIndex;

		/**
		 * Unsigned data up to 8 bits give TYPE_BYTE, unsigned data up to 16 give TYPE_USHORT, and
		 * signed data up to 16 give TYPE_SHORT, so signed 8-bit data also use TYPE_SHORT; anything
		 * else, or an allocation other than 8 or 16 bits, is rejected.
		 */
		private int getType() throws DicomException {
			int intType;

			if (bitsStored <= 8 && pixelRepresentation == 0)
				intType = DataBuffer.TYPE_BYTE;
			else if (bitsStored <= 16 && pixelRepresentation == 0)
				intType = DataBuffer.TYPE_USHORT;
			else if (bitsStored <= 16 && pixelRepresentation == 1)
				intType = DataBuffer.TYPE_SHORT;
			else
				throw new DicomException("Unsupported",
						"bitsStored="+bitsStored+
						" and pixelRepresentation="+
						pixelRepresentation);

			if (bitsAllocated != 8 && bitsAllocated != 16)
				throw new DicomException("Unsupported",
					"bitsAllocated="+bitsAllocated);
			return intType;
		}

		/**
		 * Reads the pixel attributes, validates them and chooses the sample and color models; for
		 * delegate-decoded syntaxes it also creates the delegate and copies the current listeners
		 * into it.
		 */
		ImageInfo(int nbf, DataSet ds) throws IOException {
			int samplesPerPixel,	planarConfiguration;
			String photometricInterpretation;
			ColorModel _colorModel = null;

			nbFrames = nbf;

			samplesPerPixel = ds.findInt(TAG_SamplesPerPixel);
			photometricInterpretation = ds.findString(
						TAG_PhotometricInterpretation);
			planarConfiguration = ds.findInt(TAG_PlanarConfiguration);

			height = ds.findInt(TAG_Rows);
			width = ds.findInt(TAG_Columns);
			bitsAllocated = ds.findInt(TAG_BitsAllocated);
			bitsStored = ds.findInt(TAG_BitsStored);
			int highBit = ds.findInt(TAG_HighBit);
			pixelRepresentation = ds.findInt(TAG_PixelRepresentation);
			// Counts the padding bits below the stored value: with bitsStored 12, a highBit of 11
			// gives 0 and a highBit of 15 gives 4.
			shift = 1+highBit-bitsStored;

			// The product is taken in long so an overflow is caught: 50000 x 50000 x 1 = 2.5e9
			// exceeds Integer.MAX_VALUE and is rejected.
			if (width <= 0 || height <= 0 || samplesPerPixel <= 0 ||
			    (long) width * height * samplesPerPixel >
							Integer.MAX_VALUE)
				throw new DicomException("ProtocoleViolation",
						"Invalid image dimensions");

			data = (PixelData) ds.findValue(TAG_PixelData,
							PixelData.class);
			if (data == null)
				throw new DicomException("ProtocoleViolation",
							 "No Pixel Data");
			// length() is negative when unknown, which skips the check; otherwise the stream must
			// hold at least one byte past the pixel data start for each frame.
			long streamLength = stream.length();
			if (streamLength >= 0 &&
			    nbFrames > streamLength - data.pos)
				throw new DicomException("ProtocoleViolation",
						"Number of frames exceeds pixel data");
			offsets = new long[nbFrames];
			// The shift is not given to the RLE or delegate decoders, so padded low bits are
			// accepted only for native data.
			if (shift != 0 && data.TS.encapsulated)
				throw new DicomException("Unsupported",
						"Encapsulated transfer type "+
						"and highBit != bitsStored-1");

			type = getType();

			// On the delegate path, the delegate's own image type for the first frame decides the
			// sample model and often the color model.
			if (data.TS.encapsulated &&
			    data.TS != TransferSyntax.RLE_COMPRESSION) {
				helper = TransferSyntax.getReaderFromTS(data.TS);
				if (helper == null) {
					throw new DicomException("EnvironmentError",
						"Cannot create helper reader");
				}
				// Listeners registered before the delegate existed are copied here; listeners
				// added later are forwarded by the add methods at the end of the class.
				if (warningListeners != null) {
					Iterator it = warningListeners.
							iterator();
					while(it.hasNext()) {
						helper.addIIOReadWarningListener((IIOReadWarningListener) it.next());
					}
				}
				if (progressListeners != null) {
					Iterator it = progressListeners.
							iterator();
					while(it.hasNext()) {
						helper.addIIOReadProgressListener((IIOReadProgressListener) it.next());
					}
				}
				if (updateListeners != null) {
					Iterator it = updateListeners.iterator();
					while(it.hasNext()) {
						helper.addIIOReadUpdateListener((IIOReadUpdateListener) it.next());
					}
				}

				// Skip the first item (basic offset table)
				stream.seek(data.pos);

				int tag;

				// The tag is read as two 16-bit halves, group then element, matching the layout of
				// the TAG_ constants.
				tag = stream.readShort() & 0xffff;
				tag <<= 16;
				tag |= stream.readShort() & 0xffff;
				if(tag != TAG_Item)
					throw new DicomException("ProtocoleViolation", "Item expected");
				// The item length is an unsigned 32-bit value, so it is masked into a long.
				long size = stream.readInt() & 0xffffffffL;

				stream.skipBytes(size);
				// The delegate reads a stream that joins the following fragments, with the offset
				// table already skipped, so it can inspect the first frame's header.
				helper.setInput(
				   new FragmentConcatenerImageInputStream(stream));
				// Falls back to the first advertised type when the delegate reports no raw type.
				ImageTypeSpecifier ts = helper.getRawImageType(0);
				if (ts == null)
					ts = (ImageTypeSpecifier)
						helper.getImageTypes(0).next();
				SampleModel sm = ts.getSampleModel();
				_colorModel = ts.getColorModel();
				// A component model for single-sample data is dropped, so the DICOM-specific model
				// is built further down instead.
				if (_colorModel instanceof ComponentColorModel &&
				    samplesPerPixel == 1)
					_colorModel = null;
				// When signed DICOM data are decoded as unsigned 16-bit samples, the sample model
				// is rebuilt as TYPE_SHORT with the same geometry, and the color model is dropped
				// because it no longer matches the type.
				if (sm.getDataType() == DataBuffer.TYPE_USHORT &&
				    type == DataBuffer.TYPE_SHORT) {
					if (bitsStored < 16)
						need_sign_propagation = true;
					if (sm instanceof BandedSampleModel) {
						BandedSampleModel csm =
							(BandedSampleModel) sm;
						sm = new BandedSampleModel(
							type, csm.getWidth(),
							csm.getHeight(),
							csm.getScanlineStride(),
							csm.getBankIndices(),
							csm.getBandOffsets());
						_colorModel = null;
					} else if (sm instanceof
						    PixelInterleavedSampleModel) {
						PixelInterleavedSampleModel csm =
							(PixelInterleavedSampleModel) sm;
						sm = new PixelInterleavedSampleModel(
							type, csm.getWidth(),
							csm.getHeight(),
							csm.getPixelStride(),
							csm.getScanlineStride(),
							csm.getBandOffsets());
						_colorModel = null;
					}
				}
				// The sample model is resized when its size differs from that of the delegate's
				// first image.
				if (sm.getWidth() == helper.getWidth(0) &&
				    sm.getHeight() == helper.getHeight(0))
					sampleModel = sm;
				else
					sampleModel = sm.createCompatibleSampleModel(
						helper.getWidth(0),
						helper.getHeight(0));
			} else if (planarConfiguration != 0 &&
				   samplesPerPixel != 1 &&
				   data.TS != TransferSyntax.RLE_COMPRESSION)
				sampleModel = new BandedSampleModel(type, 
							width, height,
							samplesPerPixel);
			else {
				// Interleaved layout for single-sample, interleaved or RLE data: band i sits at
				// offset i with a pixel stride of samplesPerPixel, so an RGB row 512 pixels wide
				// has a scanline stride of 1536.
				int[] bands = new int[samplesPerPixel];
				for (int i = 0; i < samplesPerPixel; i++)
					bands[i] = i;
				sampleModel = new PixelInterleavedSampleModel(
							type, width, height,
							samplesPerPixel,
							width * samplesPerPixel,
							bands);
			}
			// Chroma-subsampled interpretations are recognized only by the _422 suffix.
			br_subsampled = photometricInterpretation != null &&
					photometricInterpretation.
							endsWith("_422");
			if (br_subsampled) {
				// Subsampled data are accepted only as 8-bit, unsigned, interleaved samples
				// without shift.
				if (bitsAllocated != 8 ||
				    pixelRepresentation != 0 ||
				    planarConfiguration != 0 ||
				    shift != 0)
					throw new DicomException("ProtocoleViolation",
							"Pixel format not compatible with "+
							"chrominance-subsampled photometric "+
							"interpretation");
			}
			// The delegate's color model is used when it kept one and the data are not
			// palette-indexed; palette data get an indexed model, and all other data get a model
			// built from the photometric interpretation.
			if (helper != null && _colorModel != null &&
			    !"PALETTE COLOR".equals(photometricInterpretation))
				;	// use helper colorModel
			else if ("PALETTE COLOR".equals(photometricInterpretation)) {
				if (pixelRepresentation == 1)
					wl.warning("Unsupported",
						"Palette with signed pixel values");
				// The three descriptors and the three tables are passed in red, green, blue order.
				_colorModel = DicomColorSpace.
					getIndexColorModel(bitsStored,
					new Number[][] {
						(Number[]) ds.findValue(
							TAG_RedPaletteColorLookupTableDescriptor, Number[].class),
						(Number[]) ds.findValue(
							TAG_GreenPaletteColorLookupTableDescriptor, Number[].class),
						(Number[]) ds.findValue(
							TAG_BluePaletteColorLookupTableDescriptor, Number[].class) },
					new short[][] {
						(short[]) ds.findValue(
							TAG_RedPaletteColorLookupTableData, short[].class),
						(short[]) ds.findValue(
							TAG_GreenPaletteColorLookupTableData, short[].class),
						(short[]) ds.findValue(
							TAG_BluePaletteColorLookupTableData, short[].class) });
			} else {
				// Bits allocated above bits stored are ignored
				int[] sb = new int[samplesPerPixel];
				for (int i = 0; i < samplesPerPixel; i++)
					sb[i] = bitsStored;
				ColorSpace cs = DicomColorSpace.getInstance(
						photometricInterpretation, samplesPerPixel);
				// A component model is used for several samples, or for unsigned data in an ICC
				// color space; single-sample signed or non-ICC data get VOIDefaultColorModel, with
				// bitsStored as the sample size.
				if ((pixelRepresentation == 0 &&
				     cs instanceof ICC_ColorSpace)||
				    samplesPerPixel > 1)
					_colorModel = new ComponentColorModel(
						cs, sb, false, false,
						Transparency.OPAQUE,
						type);
				else
					_colorModel = new VOIDefaultColorModel(
						type, sb[0], cs);
			}
			colorModel = _colorModel;
		}

		/**
		 * Decodes one frame into ras; nextIndex counts how many frame offsets are known, and
		 * frames are located only as far as frameIndex.
		 */
		void read(WritableRaster ras, int frameIndex)
							throws IOException {
			long size;
			int tag;

			if (frameIndex >= nextIndex) {
				// On the first call, native data get every offset at once, while encapsulated data
				// start from the basic offset table.
				if (nextIndex == 0) {
					if (data.TS.encapsulated) {
						// Read basic offset table
						stream.seek(data.pos);

						tag = stream.readShort() & 0xffff;
						tag <<= 16;
						tag |= stream.readShort() & 0xffff;
						if(tag != TAG_Item)
							throw new DicomException("ProtocoleViolation", "Item expected");

						size = stream.readInt()&0xffffffffL;
						// A filled table must hold one 4-byte entry per frame, counted from the
						// end of the table: with 3 frames, a size of 12 and the table ending at
						// position P, frame i starts at P plus entry i.
						if (size > 0) {
							if (size != 4L*nbFrames)
								throw new DicomException("ProtocoleViolation",
									"Incorrect size of basic offset table");
							// Offsets are relative to the end of the table
							long pos = size+stream.getStreamPosition();
							for (int i = 0; i < nbFrames; i++)
								offsets[i] = pos+
								(stream.readInt()&0xffffffffL);
							nextIndex = nbFrames;
						}
						else {
							// With an empty table only the first frame is known, at the first
							// fragment item after the table.
							offsets[0] = stream.getStreamPosition();
							nextIndex = 1;
						}
					} else {
						// Native frames are equal slices of the pixel data length: 2 frames over
						// 1000 bytes start at pos and at pos+500.
						for (int i = 0; i < nbFrames; i++)
							offsets[i] = data.pos+
								(data.l/nbFrames)*i;
						nextIndex = nbFrames;
					}
				}
				// Without a table, each frame is taken as one item, so the next frame begins right
				// after the previous item's 8-byte header and its length.
				while (nextIndex <= frameIndex) {
					stream.seek(offsets[nextIndex-1]);
					tag = stream.readShort() & 0xffff;
					tag <<= 16;
					tag |= stream.readShort() & 0xffff;
					if(tag != TAG_Item)
						throw new DicomException("ProtocoleViolation", "Item expected");
					size = stream.readInt() & 0xffffffffL;
					offsets[nextIndex++] = stream.getStreamPosition()+size;
				}
			}
			// The progress start and completion events bracket both the decode and the banner.
			processImageStarted(frameIndex);
			stream.seek(offsets[frameIndex]);
			if (data.TS.encapsulated) {
				FragmentConcatenerImageInputStream fcis =
					new FragmentConcatenerImageInputStream(stream);
				// RLE data are decoded here rather than by the delegate; the output is not sign
				// extended, hence the propagation for signed data narrower than 16 bits.
				if(data.TS == TransferSyntax.RLE_COMPRESSION) {
					RLEReader rdr = new RLEReader();
					rdr.readRLEImage(fcis, ras, bitsAllocated,
								br_subsampled);
					if (pixelRepresentation == 1 && bitsStored < 16)
						Operations.propagateSign(ras, bitsStored);
				} else {
					helper.setInput(fcis);
					// Changing the input can push unread bytes back into the previous input,
					// which moves the shared stream: the frame's position is set again.
					stream.seek(offsets[frameIndex]);
					ImageReadParam irp = helper.getDefaultReadParam();
					// The destination wraps ras with the shared color model, so the delegate
					// decodes straight into the caller's raster.
					irp.setDestination(new BufferedImage(colorModel, ras, false, null));
					helper.read(0, irp);
					if (need_sign_propagation)
						Operations.propagateSign(ras, bitsStored);
				}
			} else {
				// Passes RawReader the byte order, the bit layout, whether the value
				// representation is OW, the sign flag and the subsampling flag.
				RawReader.readRaw(stream, ras, data.TS.bigEndian,
					bitsAllocated, bitsStored, shift,
					data.VR.equals("OW"),
					pixelRepresentation == 1, br_subsampled);
			}
			// Stamp a "DEMO" banner across the middle of the frame
			BufferedImage im = new BufferedImage(colorModel, ras,
							false, null);
			Graphics2D g2d = im.createGraphics();
			String s = new String(new char[] { 'D' });
			s += 'E';
			s += "MO";

			// The font size is a third of the smaller frame dimension.
			Font font = new Font("SansSerif", Font.PLAIN, Math.min(im.getHeight(), im.getWidth()) / 3) ;
			int textWidth = g2d.getFontMetrics(font).stringWidth(s);
			int ascent = g2d.getFontMetrics(font).getAscent();

			GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), s);
			// Centres the text: x leaves equal side margins, and the baseline y puts the ascent in
			// the vertical middle, so a height of 300 with an ascent of 90 gives y = 300 - 105 =
			// 195.
			int x = (im.getWidth()-textWidth)/2;
			int y = im.getHeight()-(im.getHeight()-ascent)/2;
			Rectangle r = gv.getPixelBounds(g2d.getFontRenderContext(), x, y);

			g2d.setColor(Color.BLACK);
			// The black strip spans the full width and reaches a tenth of the glyph height above
			// and below the glyph's pixel bounds.
			g2d.fillRect(0, r.y-r.height/10, im.getWidth(), r.height+r.height/5);
			g2d.setColor(Color.WHITE);
			g2d.drawGlyphVector(gv, x, y);

			processImageComplete();
		}
	}

	/**
	 * Without a param the destination is built from the shared models; otherwise getDestination
	 * picks it from the single image type and the frame size.
	 */
	public BufferedImage read(int imageIndex, ImageReadParam param)
							throws IOException {
		readObj();
		if (info == null || imageIndex < 0 || imageIndex >= info.nbFrames)
			throw new IndexOutOfBoundsException();
		BufferedImage bi;
		if (param == null)
			bi = new BufferedImage(info.colorModel,
				Raster.createWritableRaster(info.sampleModel, null),
				info.colorModel.isAlphaPremultiplied(), null);
		else {
			bi = getDestination(param, getImageTypes(imageIndex),
				getWidth(imageIndex), getHeight(imageIndex));
		}
		info.read(bi.getRaster(), imageIndex);
		return bi;
	}

	/**
	 * Returns the frame samples without a color model; the raster still comes from the shared
	 * sample model.
	 */
	public Raster readRaster(int imageIndex, ImageReadParam param)
							throws IOException {
		readObj();
		if (info == null || imageIndex < 0 || imageIndex >= info.nbFrames)
			throw new IndexOutOfBoundsException();
		WritableRaster ras = Raster.createWritableRaster(info.sampleModel,
							null);
		info.read(ras, imageIndex);
		return ras;
	}

	public boolean canReadRaster() { return true; }

	/**
	 * Drops the cached parse and detaches the delegate before storing the new input, so the next
	 * query parses again; null is accepted and other input types are rejected.
	 */
	public void setInput(Object _input, boolean seekForwardOnly,
			     boolean ignoreMetadata) {
		obj = null;
		info = null;
		if (helper != null) {
			helper.setInput(null);
			helper = null;
		}
		if (_input != null &&
		    !(_input instanceof ImageInputStream) &&
		    !(_input instanceof StorageSCP) &&
		    !(_input instanceof ReceivedObject))
			throw new IllegalArgumentException("input is not an ImageInputStream nor a StorageSCP, nor a ReceivedObject");
		super.setInput(_input, seekForwardOnly, ignoreMetadata);
	}

	/**
	 * The delegate is reset as well, since it holds its own input and listeners.
	 */
	public void reset() {
		super.reset();
		if (helper != null)
			helper.reset();
	}

	/**
	 * The delegate is disposed and dropped before setInput(null), which would otherwise use it.
	 */
	public void dispose() {
		if (helper != null)
			helper.dispose();
		helper = null;
		setInput(null, false, false);
	}

	/**
	 * Listeners also go to the delegate when one exists; a delegate created later receives them
	 * from ImageInfo.
	 */
	public void addIIOReadWarningListener(IIOReadWarningListener l) {
		super.addIIOReadWarningListener(l);
		if (helper != null)
			helper.addIIOReadWarningListener(l);
	}
	public void addIIOReadProgressListener(IIOReadProgressListener l) {
		super.addIIOReadProgressListener(l);
		if (helper != null)
			helper.addIIOReadProgressListener(l);
	}
	public void addIIOReadUpdateListener(IIOReadUpdateListener l) {
		super.addIIOReadUpdateListener(l);
		if (helper != null)
			helper.addIIOReadUpdateListener(l);
	}
}
