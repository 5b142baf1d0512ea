package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * A DICOM object: its data set, SOP class and instance, and the transfer syntax it is encoded
 * in.
 */
final class DicomObject implements Serializable {
    final DataSet ds;
    String sopClass;
    String sopInstance;
    TransferSyntax transferSyntax;
    /** The stream the data set was read from, the inflated one for a deflated file. */
    transient ImageInputStream iis;

    DicomObject(DataSet ds, String sopClass, String sopInstance, TransferSyntax ts) {
        this.ds = ds;
        this.sopClass = sopClass;
        this.sopInstance = sopInstance;
        this.transferSyntax = ts;
    }

    /**
     * Reads a Part 10 file: preamble and DICM, the file meta information in explicit VR little
     * endian, then the data set to the end of the stream in the transfer syntax it names. A
     * stream without DICM is read from its start as implicit VR little endian. Stream positions
     * are those of iis: the file, or the inflated bytes of a deflated data set.
     */
    DicomObject(ImageInputStream iis, DicomWarningListener wl, boolean raw) throws IOException {
        // Kept so that a stream without the Part 10 header can be reread from its first byte.
        long start = iis.getStreamPosition();
        boolean part10;
        try {
            part10 = DicomReaderSpi.readHeader(iis);
        } catch (EOFException e) {
            // A stream that ends inside the header is taken as having none.
            part10 = false;
        }
        InputStreamContext isc;
        if (part10) {
            DataSet fmi = new DataSet(new InputStreamContext(iis,
                TransferSyntax.EXPLICIT_LITTLEENDIAN, wl, false));
            // (0002,0010) is the Transfer Syntax UID. (0002,0002) and (0002,0003) below are the
            // media storage SOP class and instance.
            String uid = fmi.findString(0x00020010);
            transferSyntax = TransferSyntax.getInstance(uid);
            // An unknown transfer syntax stops the read, because the data set could not be
            // decoded.
            if (transferSyntax == null)
                throw new DicomException("Unsupported", "Transfer syntax " + uid);
            sopClass = fmi.findString(0x00020002);
            sopInstance = fmi.findString(0x00020003);
            // raw applies to the data set only. The meta information is always parsed.
            isc = new InputStreamContext(iis, transferSyntax, wl, raw);
        } else {
            iis.seek(start);
            transferSyntax = TransferSyntax.IMPLICIT_LITTLEENDIAN;
            isc = new InputStreamContext(iis, wl, raw);
        }
        ds = new DataSet(isc, true);
        // isc.is, not iis: for a deflated data set the context reads the inflated stream.
        this.iis = isc.is;
        // Values from the meta information take precedence. (0008,0016) SOP Class UID and
        // (0008,0018) SOP Instance UID only fill gaps.
        if (sopClass == null)
            sopClass = (String) ds.findValue(0x00080016, String.class);
        if (sopInstance == null)
            sopInstance = (String) ds.findValue(0x00080018, String.class);
    }

    /**
     * Writes a Part 10 file: a 128-byte preamble, DICM, the file meta information in explicit VR
     * little endian, then the data set, without group 0002, in its transfer syntax.
     */
    void write(ImageOutputStream os) throws IOException {
        DataSet fmi = new DataSet();
        // The file meta information version, bytes 00 01.
        fmi.add(0x00020001, new byte[] { 0, 1 });
        fmi.add(0x00020002, sopClass);
        fmi.add(0x00020003, sopInstance);
        fmi.add(0x00020010, transferSyntax.uid);
        fmi.add(0x00020012, Plugin.IMPLEMENTATION_CLASS_UID);
        fmi.add(0x00020013, Plugin.IMPLEMENTATION_VERSION_NAME);
        // Measured first because the group length (0002,0000) must come before the group. It is
        // added after counting, so it does not count itself, and as the lowest tag it is written
        // first.
        CounterImageOutputStream counter = new CounterImageOutputStream();
        fmi.write(counter, TransferSyntax.EXPLICIT_LITTLEENDIAN, true);
        fmi.add(0x00020000, (long) counter.getCounter());

        // A preamble of 128 zero bytes.
        os.write(new byte[128]);
        os.writeBytes("DICM");
        fmi.write(os, TransferSyntax.EXPLICIT_LITTLEENDIAN, true);
        DataSet body = new DataSet();
        // tailMap from (0003,0000) drops group 0002 and below, so meta elements held in ds are not
        // written twice.
        body.putAll(ds.tailMap(new Integer(0x00030000)));
        body.write(os, transferSyntax, false);
        os.flush();
    }

    /** A new UID, from a random UUID (PS3.5 B.2). */
    private static String newUID() {
        // The UID is "2.25." followed by the UUID's 128 bits as an unsigned decimal. Signum 1
        // keeps the number positive; it has at most 39 digits, so the UID has at most 44
        // characters.
        UUID u = UUID.randomUUID();
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        return "2.25." + new BigInteger(1, b.array());
    }

    /**
     * Prepares the object for writing: drops elements with no value (pixel data aside), fills
     * the SOP class and instance, the number of frames, and a transfer syntax this library
     * writes.
     */
    void normalize(DicomWarningListener wl) {
        // Removing through the iterator keeps the iteration valid.
        for (Iterator it = ds.values().iterator(); it.hasNext(); ) {
            DataElement de = (DataElement) it.next();
            if (de.tag != Tag.PixelData && (de.value == null || "".equals(de.value)))
                it.remove();
        }
        if (sopClass == null)
            sopClass = (String) ds.findValue(0x00080016, String.class);
        // mod2sop holds only the modalities put with both set. Others, such as OT, fall through to
        // secondary capture.
        if (sopClass == null)
            sopClass = (String) Modality.mod2sop.get(ds.findString(Tag.Modality));
        if (sopClass == null)
            sopClass = "1.2.840.10008.5.1.4.1.1.7"; // Secondary Capture Image Storage
        if (sopInstance == null)
            sopInstance = (String) ds.findValue(0x00080018, String.class);
        if (sopInstance == null)
            sopInstance = newUID();
        // Written back so that the data set matches the fields.
        ds.add(0x00080016, sopClass);
        ds.add(0x00080018, sopInstance);
        Object pixels = ds.findValue(Tag.PixelData);
        // A collection of pixel data holds one entry per frame.
        if (pixels instanceof Collection)
            ds.add(Tag.NumberOfFrames, ((Collection) pixels).size());
        if (!Arrays.asList(TransferSyntax.SUPPORTED_OUTPUT).contains(transferSyntax)) {
            // A missing transfer syntax takes the default without a warning.
            if (transferSyntax != null && wl != null)
                wl.warning("Unsupported", "Transfer syntax " + transferSyntax.uid +
                           " replaced by " + TransferSyntax.SUPPORTED_OUTPUT[0].uid);
            transferSyntax = TransferSyntax.SUPPORTED_OUTPUT[0];
        }
    }

    /**
     * Stores the palette of an indexed image: descriptors of 16-bit entries, one short an entry.
     */
    void updateFromICM(IndexColorModel icm) {
        int size = icm.getMapSize();
        short[][] luts = new short[3][size];
        for (int i = 0; i < size; i++) {
            // Scales 8 bits to 16: 0xFF gives 0xFFFF and 0x80 gives 0x8080.
            luts[0][i] = (short) (icm.getRed(i) * 0x101);
            luts[1][i] = (short) (icm.getGreen(i) * 0x101);
            luts[2][i] = (short) (icm.getBlue(i) * 0x101);
        }
        for (int c = 0; c < 3; c++) {
            // Relies on the red, green and blue tags being consecutive.
            ds.add(Tag.RedPaletteColorLookupTableDescriptor + c,
                   new Integer[] { new Integer(size & 0xFFFF), new Integer(0), new Integer(16) });
            ds.add(Tag.RedPaletteColorLookupTableData + c, luts[c]);
        }
    }

    /** The image, or only its models, that applyLUT transforms. */
    static final class ApplyLUTTarget {
        SampleModel sm;
        ColorModel cm;
        BufferedImage bi;

        ApplyLUTTarget(SampleModel sm, ColorModel cm) {
            this.sm = sm;
            this.cm = cm;
        }

        ApplyLUTTarget(BufferedImage bi) {
            this(bi.getSampleModel(), bi.getColorModel());
            this.bi = bi;
        }
    }

    /** The first number of a value that may hold several. */
    private static Number first(Object o) {
        // An empty array gives null.
        if (o != null && o.getClass().isArray())
            o = Array.getLength(o) > 0 ? Array.get(o, 0) : null;
        return o instanceof Number ? (Number) o : null;
    }

    /**
     * A LUT's data as byte[] for entries of 8 bits or fewer, else as short[] whose entries are
     * scaled to 16 bits when scale is set (a VOI LUT, that the colour model shows) and kept as
     * they are otherwise (a Modality LUT, whose entries are output values); null without a valid
     * descriptor.
     */
    private static Object lutData(DataSet item, boolean scale) {
        Object d = item.findValue(Tag.LUTData);
        Object desc = item.findValue(Tag.LUTDescriptor);
        if (d == null || !d.getClass().isArray() || desc == null || !desc.getClass().isArray() ||
            Array.getLength(desc) < 3)
            return null;
        int bits = ((Number) Array.get(desc, 2)).intValue();
        int n = Array.getLength(d);
        // Shorts are masked so that they read as unsigned.
        int mask = d instanceof byte[] ? 0xFF : 0xFFFF;
        Object lut = bits <= 8 ? (Object) new byte[n] : (Object) new short[n];
        for (int i = 0; i < n; i++) {
            int v = ((Number) Array.get(d, i)).intValue() & mask;
            if (bits <= 8)
                ((byte[]) lut)[i] = (byte) v;
            else
                ((short[]) lut)[i] = (short) (scale ? v << (16 - bits) : v);
        }
        return lut;
    }

    /** The first value mapped by a LUT whose data lutData gave. */
    private static int lutFirst(DataSet item) {
        // Call only after lutData returned data, since lutData checked that the descriptor has
        // three values.
        return ((Number) Array.get(item.findValue(Tag.LUTDescriptor), 1)).intValue();
    }

    /**
     * Applies the grey-level transforms of a one-sample image (a colour image is left as it
     * is): the modality transform (rescale or Modality LUT) to the pixels, then the VOI
     * transform (window, VOI LUT, else a window over the frame's own range) as the colour
     * model. With models only, sets the colour model and returns true when that needs no pixel,
     * false otherwise.
     */
    boolean applyLUT(ApplyLUTTarget t, int frame, DicomWarningListener wl) {
        String pi = ds.findString(Tag.PhotometricInterpretation);
        // Multi-band, indexed and palette images keep their colour model.
        if (t.sm.getNumBands() != 1 || t.cm instanceof IndexColorModel ||
            Constants.PALETTE_COLOR.equals(pi))
            return true;
        ColorSpace cs = DicomColorSpace.getInstance(pi, 1);

        DataSet modalityLUT = ds.findDataSet(Tag.ModalityLUTSequence);
        Object mlut = modalityLUT == null ? null : lutData(modalityLUT, false);
        Number n = first(ds.findValue(Tag.RescaleSlope));
        float slope = n == null ? 1 : n.floatValue();
        n = first(ds.findValue(Tag.RescaleIntercept));
        float intercept = n == null ? 0 : n.floatValue();
        // No pixel change is needed when there is no LUT, the slope is 1 and the intercept is 0.
        boolean identity = mlut == null && slope == 1 && intercept == 0;

        Number center = first(ds.findValue(Tag.WindowCenter));
        Number width = first(ds.findValue(Tag.WindowWidth));
        // Only the first of several windows is used. Both the centre and the width are needed.
        boolean window = center != null && width != null;
        DataSet voiLUT = ds.findDataSet(Tag.VOILUTSequence);
        Object vlut = voiLUT == null ? null : lutData(voiLUT, true);

        int dataType = t.sm.getDataType();
        int bits = ds.findInt(Tag.BitsStored);
        // A missing Bits Stored, or one beyond the sample size, falls back to the sample size.
        if (bits <= 0 || bits > t.sm.getSampleSize(0))
            bits = t.sm.getSampleSize(0);
        WritableRaster raster = null;
        if (t.bi == null) {
            // Without pixels, a model can only be built when the pixels stay unchanged and a
            // window or VOI LUT is given. The default window needs the pixel range.
            if (!identity || !(window || vlut != null))
                return false;
        } else {
            raster = t.bi.getRaster();
            if (mlut != null) {
                raster = Operations.lookup(raster, lutFirst(modalityLUT), mlut);
            } else if (!identity) {
                int w = raster.getWidth(), h = raster.getHeight();
                boolean signed = dataType == DataBuffer.TYPE_SHORT;
                // Signed for TYPE_SHORT: 12 bits give -2048..2047.
                float lowest = signed ? -(1 << (bits - 1)) : 0;
                float highest = signed ? (1 << (bits - 1)) - 1 : (1 << bits) - 1;
                // 12-bit unsigned samples with slope 1 and intercept -1024 reach -1024, so the
                // result is a signed short.
                boolean negative = Math.min(lowest * slope, highest * slope) + intercept < 0;
                SampleModel sm = new PixelInterleavedSampleModel(negative ?
                    DataBuffer.TYPE_SHORT : DataBuffer.TYPE_USHORT, w, h, 1, w, new int[] { 0 });
                WritableRaster dst = Raster.createWritableRaster(sm,
                    new java.awt.Point(raster.getMinX(), raster.getMinY()));
                Operations.rescale(raster, dst, slope, intercept);
                raster = dst;
            }
            if (!identity) {
                // The new raster's type and full sample size replace the stored bits.
                dataType = raster.getSampleModel().getDataType();
                bits = raster.getSampleModel().getSampleSize(0);
            }
        }

        ColorModel cm;
        // A window takes precedence over a VOI LUT.
        if (window)
            cm = new VOIWindowColorModel(dataType, bits, center.floatValue(), width.floatValue(), cs);
        else if (vlut != null)
            cm = new VOILUTColorModel(bits, dataType, lutFirst(voiLUT), vlut, cs);
        else {
            int[] mm = Operations.minmax(raster);
            // A range of 0..4095 gives centre 2048 and width 4096.
            cm = new VOIWindowColorModel(dataType, bits, (mm[0] + mm[1] + 1) / 2f,
                                         mm[1] - mm[0] + 1, cs);
        }
        // The result is returned through t.
        t.cm = cm;
        if (raster != null) {
            t.bi = new BufferedImage(cm, raster, false, null);
            t.sm = raster.getSampleModel();
        }
        return true;
    }

    /** Empties the object. */
    void reset() {
        ds.clear();
        sopClass = null;
        sopInstance = null;
        transferSyntax = null;
    }

    public String toString() {
        return ds.toString();
    }
}
