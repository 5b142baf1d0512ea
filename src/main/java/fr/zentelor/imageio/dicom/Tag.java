/*
 * Packs a DICOM tag into one int, with the group in the high 16 bits and the element in the low
 * 16, and names the tags used elsewhere. create, getGroupNumber and getElementNumber join and
 * split that form, read and write move it as two 16-bit numbers in the stream's byte order, and
 * the two toString helpers print it.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * DICOM tags, as (group << 16) | element, and the helpers that read, write and print them.
 */
public final class Tag {
    /**
     * Each constant is group then element: Rows, 0x00280010, is group 0x0028, element 0x0010.
     */
    public static final int Modality = 0x00080060;
    public static final int SamplesPerPixel = 0x00280002;
    public static final int PhotometricInterpretation = 0x00280004;
    public static final int PlanarConfiguration = 0x00280006;
    public static final int NumberOfFrames = 0x00280008;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int PixelSpacing = 0x00280030;
    public static final int PixelAspectRatio = 0x00280034;
    public static final int BitsAllocated = 0x00280100;
    public static final int BitsStored = 0x00280101;
    public static final int HighBit = 0x00280102;
    public static final int PixelRepresentation = 0x00280103;
    public static final int WindowCenter = 0x00281050;
    public static final int WindowWidth = 0x00281051;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int RedPaletteColorLookupTableDescriptor = 0x00281101;
    public static final int GreenPaletteColorLookupTableDescriptor = 0x00281102;
    public static final int BluePaletteColorLookupTableDescriptor = 0x00281103;
    public static final int RedPaletteColorLookupTableData = 0x00281201;
    public static final int GreenPaletteColorLookupTableData = 0x00281202;
    public static final int BluePaletteColorLookupTableData = 0x00281203;
    public static final int ModalityLUTSequence = 0x00283000;
    public static final int LUTDescriptor = 0x00283002;
    public static final int LUTData = 0x00283006;
    public static final int VOILUTSequence = 0x00283010;
    public static final int ImagerPixelSpacing = 0x00181164;
    public static final int NominalScannedPixelSpacing = 0x00182010;
    public static final int PixelData = 0x7FE00010;

    private Tag() {
    }

    public static int create(int group, int element) {
        // Only the element is masked to 16 bits; any group bits above 16 are shifted out of the
        // int. create(0x7FE0, 0x0010) gives 0x7FE00010, the PixelData tag.
        return (group << 16) | (element & 0xFFFF);
    }

    public static int getGroupNumber(int tag) {
        // Unsigned shift, so a group from 0x8000 up, which makes the int negative, still comes
        // back as a positive number, such as 0xFFFE.
        return tag >>> 16;
    }

    public static int getElementNumber(int tag) {
        return tag & 0xFFFF;
    }

    /** Reads a group then an element number, in the stream's byte order. */
    static int read(InputStreamContext isc) throws IOException {
        // The group is read into a local first, so that the two reads happen in stream order,
        // group before element.
        int group = isc.readUnsignedShort();
        return create(group, isc.readUnsignedShort());
    }

    static void write(ImageOutputStream os, int tag) throws IOException {
        // writeShort keeps the low 16 bits of each number and uses the stream's byte order,
        // mirroring read.
        os.writeShort(getGroupNumber(tag));
        os.writeShort(getElementNumber(tag));
    }

    /** The tag as (GGGG,EEEE). */
    public static String toString(int tag) {
        StringBuffer sb = new StringBuffer("(");
        // OR-ing 0x10000 forces five hex digits, and substring(1) drops the leading 1, which
        // leaves zero padding: group 0x28 gives 10028, printed 0028.
        String g = Integer.toHexString(0x10000 | getGroupNumber(tag)).toUpperCase();
        String e = Integer.toHexString(0x10000 | getElementNumber(tag)).toUpperCase();
        sb.append(g.substring(1));
        sb.append(',');
        sb.append(e.substring(1));
        sb.append(')');
        return sb.toString();
    }

    /** The tags of an AT element, separated by commas; "none" without an element. */
    static String tagListToString(DataElement de) {
        if (de == null || de.value == null)
            return "none";
        // A single AT value is held as an Integer, several as an Object[] whose numbers each print
        // as (GGGG,EEEE); any other value is printed as it stands.
        if (de.value instanceof Integer)
            return toString(((Integer)de.value).intValue());
        StringBuffer sb = new StringBuffer();
        if (de.value instanceof Object[]) {
            Object[] tags = (Object[])de.value;
            for (int i = 0; i < tags.length; i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(tags[i] instanceof Number ?
                          toString(((Number)tags[i]).intValue()) : String.valueOf(tags[i]));
            }
        } else
            sb.append(de.value);
        return sb.toString();
    }
}
