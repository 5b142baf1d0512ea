/*
 * Defines the transfer syntaxes this library knows, each a single instance carrying its UID and
 * three encoding flags, and finds them by UID. Each constructor call registers the new instance in
 * a shared table that getInstance reads, so every lookup of the same UID gives the same object.
 * The supported input and output arrays list syntaxes in order of preference, and getReaderFromTS
 * picks an Image I/O decoder for JPEG frames.
 */
package fr.zentelor.imageio.dicom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * A transfer syntax: how a data set is encoded. There is one instance per UID, so instances are
 * compared with ==.
 */
public final class TransferSyntax {
    /**
     * Must be declared before the constants: static initializers run in textual order, and each
     * constructor puts into this table, which would still be null otherwise.
     */
    private static final Hashtable instances = new Hashtable();

    public static final TransferSyntax IMPLICIT_LITTLEENDIAN =
        new TransferSyntax("1.2.840.10008.1.2", false, false, false);
    public static final TransferSyntax EXPLICIT_LITTLEENDIAN =
        new TransferSyntax("1.2.840.10008.1.2.1", true, false, false);
    /**
     * It has the same flags as EXPLICIT_LITTLEENDIAN; only the UID and the instance itself tell
     * the two apart.
     */
    public static final TransferSyntax DEFLATED_EXPLICIT_LITTLEENDIAN =
        new TransferSyntax("1.2.840.10008.1.2.1.99", true, false, false);
    public static final TransferSyntax EXPLICIT_BIGENDIAN =
        new TransferSyntax("1.2.840.10008.1.2.2", true, true, false);
    public static final TransferSyntax JPEG_BASELINE =
        new TransferSyntax("1.2.840.10008.1.2.4.50", true, false, true);
    public static final TransferSyntax JPEG_EXTENDED =
        new TransferSyntax("1.2.840.10008.1.2.4.51", true, false, true);
    public static final TransferSyntax JPEG_LOSSLESS =
        new TransferSyntax("1.2.840.10008.1.2.4.57", true, false, true);
    public static final TransferSyntax JPEG_LOSSLESS_SV1 =
        new TransferSyntax("1.2.840.10008.1.2.4.70", true, false, true);
    public static final TransferSyntax JPEG_LS_LOSSLESS =
        new TransferSyntax("1.2.840.10008.1.2.4.80", true, false, true);
    public static final TransferSyntax JPEG_LS_NEAR_LOSSLESS =
        new TransferSyntax("1.2.840.10008.1.2.4.81", true, false, true);
    public static final TransferSyntax JPEG2000_LOSSLESS =
        new TransferSyntax("1.2.840.10008.1.2.4.90", true, false, true);
    public static final TransferSyntax JPEG2000 =
        new TransferSyntax("1.2.840.10008.1.2.4.91", true, false, true);
    public static final TransferSyntax RLE_COMPRESSION =
        new TransferSyntax("1.2.840.10008.1.2.5", true, false, true);

    /** What this library reads, best first. */
    public static final TransferSyntax[] SUPPORTED_INPUT = {
        EXPLICIT_LITTLEENDIAN, IMPLICIT_LITTLEENDIAN, EXPLICIT_BIGENDIAN,
        DEFLATED_EXPLICIT_LITTLEENDIAN, RLE_COMPRESSION, JPEG_BASELINE
    };

    /** What this library writes, best first. */
    public static final TransferSyntax[] SUPPORTED_OUTPUT = {
        EXPLICIT_LITTLEENDIAN, IMPLICIT_LITTLEENDIAN, EXPLICIT_BIGENDIAN
    };

    /**
     * Built once, after SUPPORTED_OUTPUT is initialized, and read-only; getSupportedInputAsUidList
     * instead builds a new, modifiable list on each call.
     */
    public static final List SUPPORTED_OUTPUT_UIDLIST =
        Collections.unmodifiableList(toUidList(SUPPORTED_OUTPUT));

    public final String uid;
    public final boolean explicitVR;
    public final boolean bigEndian;
    public final boolean encapsulated;

    private TransferSyntax(String uid, boolean explicitVR, boolean bigEndian, boolean encapsulated) {
        this.uid = uid;
        this.explicitVR = explicitVR;
        this.bigEndian = bigEndian;
        this.encapsulated = encapsulated;
        // A later instance with the same UID would replace the earlier one in the table; the
        // thirteen constants all have distinct UIDs.
        instances.put(uid, this);
    }

    /** The instance of a UID, null when the UID is unknown. */
    public static TransferSyntax getInstance(String uid) {
        // trim removes leading and trailing characters up to the space, so a UID padded with a NUL
        // or a space still matches.
        return uid == null ? null : (TransferSyntax)instances.get(uid.trim());
    }

    private static List toUidList(TransferSyntax[] ts) {
        ArrayList l = new ArrayList(ts.length);
        for (int i = 0; i < ts.length; i++)
            l.add(ts[i].uid);
        return l;
    }

    public static List getSupportedInputAsUidList() {
        return toUidList(SUPPORTED_INPUT);
    }

    /**
     * The Image I/O reader that decodes the frames of an encapsulated syntax other than RLE, or
     * null when no installed reader does.
     */
    static ImageReader getReaderFromTS(TransferSyntax ts) {
        // Only the two JPEG process syntaxes get a reader; RLE, the other encapsulated syntaxes
        // and the native ones give null.
        if (ts != JPEG_BASELINE && ts != JPEG_EXTENDED)
            return null;
        Iterator it = ImageIO.getImageReadersByFormatName("jpeg");
        return it.hasNext() ? (ImageReader)it.next() : null;
    }

    public String toString() {
        // An encapsulated syntax prints only that word, since all of them share the same flags;
        // IMPLICIT_LITTLEENDIAN prints 1.2.840.10008.1.2 (implicit VR, little endian).
        return uid + (encapsulated ? " (encapsulated)" :
                      (explicitVR ? " (explicit VR, " : " (implicit VR, ") +
                      (bigEndian ? "big endian)" : "little endian)"));
    }
}
