/*
 * Reads and writes DICOM element values by mapping each two-letter value representation (VR) to a
 * reader or writer, held in two static tables that static initializers fill once. getValue reads
 * the length field in the layout the transfer syntax needs and handles raw mode and encapsulated
 * pixel data. It resolves the context-dependent VRs "ox" and "xs" from the current data set, then
 * hands the stream to the matching ValueReader. write resolves "up", "xs" and "ox", emits the VR
 * for explicit-VR syntaxes, and then writes raw bytes, pixel fragments or a ValueWriter's length
 * and value. Text values are padded to even length in buildStringValue, and images are flattened
 * to samples by writeImageData and writeData.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.stream.ImageOutputStream;

/**
 * Keeps a tag, VR and name per instance, while every read and write path below is static and works
 * on a stream context passed in by the caller.
 */
final
class Attribute
implements Serializable { // XXX: does UnknownValue & PixelData make it serializable?
    int tag;
    String VR;
    String name;
    /**
     * The Java literal "\\" is a single backslash, the separator between the values of a
     * multi-valued text element.
     */
    final static String VM_DELIM = "\\";
    static SimpleDateFormat dicom3DAFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    static SimpleDateFormat compatDAFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
    /**
     * Digits are not pattern letters, so "000" is copied as literal text: milliseconds plus three
     * zeros give six fraction digits, then a numeric zone, for example
     * "20040101120000.123000+0100".
     */
    static SimpleDateFormat DTFormatWrite = new SimpleDateFormat("yyyyMMddHHmmss.SSS000Z", Locale.US);
    /**
     * Reads only three fraction digits, which is why parseDT cuts longer DT text down to this
     * shape before parsing.
     */
    static SimpleDateFormat DTFormatRead = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ", Locale.US);
    static SimpleDateFormat dicom3TMFormat = new SimpleDateFormat("HHmmss.SSS", Locale.US);
    static SimpleDateFormat compatTMFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /**
     * StringTokenizer skips empty tokens, so "A\\\\B" yields two values, not three. For example
     * "A\\B" gives {"A","B"}, "A" gives "A" unchanged, and an empty or all-backslash string gives
     * null.
     */
    final static Object checkStringVM(String s) {
	StringTokenizer st = new StringTokenizer(s, VM_DELIM);
	int count = st.countTokens();
	if (count == 0)
	    return null;
	// With one token the whole input comes back as is, so a lone leading or trailing backslash
	// stays in the returned string.
	if (count == 1)
	    return s;
	String[] r = new String[count];
	for (int i = 0; i < count; i++)
	    r[i] = st.nextToken();
	return r;
    }
	
    /**
     * Accepts the 8-character form "yyyyMMdd" and the 10-character dotted form; any other length
     * warns and yields null without parsing.
     */
    private final static Day parseDA(InputStreamContext context, String value) throws DicomException {
	int len = value.length();
	if (len != 8 && len != 10) {
	    context.warning("ProtocoleViolation", "DA VR value length");
	    return null;
	}
	// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls into
	// the next year instead of failing.
	try {
	    if (len == 8)
		return new Day(dicom3DAFormat.parse(value));
	    else
		return new Day(compatDAFormat.parse(value));
	} catch (ParseException pe) {
	    context.warning("ProtocoleViolation", "DA VR value format");
	    return null;
	}
    }

    /**
     * A value longer than 16 characters only warns; the parse is still attempted. Float parsing
     * trims surrounding whitespace, so " 1.5E2 " gives 150.0, while text that is not a number
     * warns and yields null.
     */
    private final static Float parseDS(InputStreamContext context, String value) throws DicomException {
	if (value.length() > 16)
	    context.warning("ProtocoleViolation", "DS VR value length");
	try {
	    return new Float(value);
	} catch (NumberFormatException nfe) {
	    context.warning("ProtocoleViolation",
		 "DS VR value format: " + value);
	      return null;
	}
    }

    /**
     * Returns null after a warning for any length outside the cases below; the caller keeps that
     * null in its slot of a multi-valued result.
     */
    final static Date parseDT(InputStreamContext context, String value)
		 throws DicomException {
	int len = value.length();
	// Over 26 characters also matches no case below, so such a value gets this warning and then
	// the format warning and null.
	if (len > 26)
	    context.warning("ProtocoleViolation", "DT VR value length");
	String val = null;
	// Normalizes every accepted DT length to the full 18 characters plus a zone, so one pattern
	// can parse them all. For example, "20040101120000.123456+0100" (26 characters) drops the
	// three microsecond digits and becomes "20040101120000.123+0100". A missing month or day is
	// the first: a bare "2004" becomes "20040101"; missing time digits are zero-filled.
	if (len == 26)
	    val = value.substring(0, 18) + value.substring(21);
	else if (len == 21)
	    val = value.substring(0, 18) + "+0000";
	else if (len == 18)
	    val = value + "+0000";
	else if (len == 14)
	    val = value + ".000+0000";
	else if (len == 12)
	    val = value + "00.000+0000";
	else if (len == 10)
	    val = value + "0000.000+0000";
	else if (len == 8)
	    val = value + "000000.000+0000";
	else if (len == 6)
	    val = value + "01000000.000+0000";
	else if (len == 4)
	    val = value + "0101000000.000+0000";
	else {
	    // Reached by lengths such as 16, 20 or 22, which hold a partial fraction or a zone without
	    // the full fraction.
	    context.warning("ProtocoleViolation", "DT VR value format: " + value);
	    return null;
	  }
	try {
	    return DTFormatRead.parse(val);
	} catch (ParseException pe) {
	    context.warning("ProtocoleViolation", "DT VR value format");
	    return null;
	}
    }

    /**
     * A value over 12 characters only warns. Integer parsing does not trim, so a token with an
     * inner space, such as "1 " from "1 \\2", warns and yields null.
     */
    final static Integer parseIS(InputStreamContext context, String value)
		 throws DicomException {
	if (value.length() > 12)
	    context.warning("ProtocoleViolation", "IS VR value length");
	try {
	    return new Integer(value);
	} catch (NumberFormatException nfe) {
	    context.warning("ProtocoleViolation", "IS VR value format");
            return null;
        }
    }

    /**
     * The 194-character limit only warns. The value is trimmed once, so only spaces at the ends
     * are removed, not spaces inside components.
     */
    final static PersonName parsePN(InputStreamContext context, String value)
		 throws DicomException {
	if (value.length() > 194)
	    context.warning("ProtocoleViolation", "PN VR value length");
	value = value.trim();
	PersonName pns = new PersonName();
	// "=" separates the name groups. Within each group, "^" separates up to five components, and
	// extra components only warn. Empty groups and components keep their place.
	String[] groups = value.split("=", -1);
	for (int g = 0; g < groups.length; g++) {
	    String[] cst = groups[g].split("\\^", -1);
	    // Each group gets a fresh five-slot array and unused slots stay null; "A^B=C" yields two
	    // groups, {"A","B",null,null,null} and {"C",null,null,null,null}.
	    String[] component = new String[5];
	    for (int i = 0; i < 5 && i < cst.length; i++)
		component[i] = cst[i];
	    if (cst.length > 5)
		context.warning("ProtocoleViolation", "Too many components in PN");
	    pns.add(component);
	}
	return pns;
    }

    final static Time parseTM(InputStreamContext context, String value)
		 throws DicomException {
	if (value.length() > 16)
	    context.warning("ProtocoleViolation", "TM VR value length");
	try {
	    // The form without colons is padded or cut to the 10-character "HHmmss.SSS"; the colon
	    // form goes to the 12-character "HH:mm:ss.SSS" below.
	    if (value.indexOf(':') < 0) {
		// More than three fraction digits are cut off: "120000.123456" becomes "120000.123",
		// ignoring the extra precision.
		if (value.length() > 10)
		    value = value.substring(0, 10);
		else
		    switch (value.length()) {
		    // Cases 9 to 7 zero-fill the fraction, for example "120000.12" becomes "120000.120".
		    // Lengths 1, 3 and 5 match no case and are parsed as they stand.
		    case 9:
			value += "0";
			break;
		    case 8:
			value += "00";
			break;
		    case 7:
			value += "000";
			break;
		    case 6:
			value += ".000";
			break;
		    // "1230" (hours and minutes) becomes "123000.000", and a bare hour "12" becomes
		    // "120000.000" in the next case.
		    case 4:
			value += "00.000";
			break;
		    case 2:
			value += "0000.000";
		    }
		return new Time(dicom3TMFormat.parse(value));
	    } else {
		// The colon form mirrors the cases above: "12:30" becomes "12:30:00.000", "12:" becomes
		// "12:00:00.000", and extra fraction digits beyond 12 characters are dropped.
		if (value.length() > 12)
		    value = value.substring(0, 12);
		else
		    switch (value.length()) {
		    case 11:
			value += "0";
			break;
		    case 10:
			value += "00";
			break;
		    case 9:
			value += "000";
			break;
		    case 8:
			value += ".000";
			break;
		    case 6:
			value += "00.000";
			break;
		    case 5:
			value += ":00.000";
			break;
		    case 3:
			value += "00:00.000";
			break;
		    case 2:
			value += ":00:00.000";
		    }
		return new Time(compatTMFormat.parse(value));
	    }
	} catch (ParseException pe) {
	    context.warning("ProtocoleViolation", "TM VR value format");
            return null;
        }
    }

    /**
     * Every reader that allocates an array sized from a length goes through this check. Negative
     * lengths and lengths above Integer.MAX_VALUE throw; when the stream length is known
     * (non-negative), a length past the remaining bytes also throws, for example 200 bytes asked
     * at position 900 of a 1000-byte stream.
     */
    private final static int checkLength(InputStreamContext in, long len)
		 throws IOException, DicomException {
	if (len < 0 || len > Integer.MAX_VALUE)
	    throw new DicomException("ProtocoleViolation", "Value length");
	long streamLength = in.is.length();
	if (streamLength >= 0 && len > streamLength - in.is.getStreamPosition())
	    throw new DicomException("ProtocoleViolation", "Value length exceeds data");
	// The cast is exact here because the range check above has already passed.
	return (int)len;
    }

    /**
     * A zero length returns "" without touching the stream, which also avoids indexing b[-1]
     * below.
     */
    private final static String readString(InputStreamContext in, long len)
		 throws IOException, DicomException {
	if (len == 0)
	    return "";
	byte[] b = new byte[checkLength(in, len)];
	in.read(b);
	// A single trailing NUL byte, the padding used for UI values, is dropped before decoding;
	// other bytes are kept for the callers to trim.
	if (b[(int)len - 1] == 0x0)
	    len--;
	try {
	    // Decodes with the charset name held in the context; a name the platform does not know
	    // becomes a DicomException instead of an I/O error.
	    return new String(b, 0, (int)len, in.enc); // XXX check overflow
	} catch (java.io.UnsupportedEncodingException uee) {
	    throw new DicomException("Unsupported", "Character encoding");
	}	
    }

    /**
     * Each read returns 0 to 255 or -1 at end of stream, so OR-ing two results is negative only
     * when one of them hit the end. Little-endian bytes 0x34, 0x12 give 0x1234.
     */
    private final static short readShort(InputStreamContext in) throws IOException {
	int ch1 = in.read();
	int ch2 = in.read();
	if ((ch1 | ch2) < 0)
	    throw new EOFException();
	if (in.TS.bigEndian)
	    return (short)((ch1 << 8) + (ch2 << 0));
	else
	    return (short)((ch2 << 8) + (ch1 << 0));
    }

    /**
     * Little-endian bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. The result is signed, so callers
     * that need an unsigned length mask it with 0xFFFFFFFFL.
     */
    final static int readInt(InputStreamContext in) throws IOException {
	int ch1 = in.read();
	int ch2 = in.read();
	int ch3 = in.read();
	int ch4 = in.read();
	if ((ch1 | ch2 | ch3 | ch4) < 0)
	    throw new EOFException();
	if (in.TS.bigEndian)
	    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	else
	    return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
    }

    /**
     * The low half is masked before adding: without it, a low word of 0xFFFFFFFF would sign-extend
     * to -1 and subtract one from the high word. In little-endian order the second int read is the
     * high word.
     */
    private final static long readLong(InputStreamContext in) throws IOException {
	int i1 = readInt(in);
	int i2 = readInt(in);
	if (in.TS.bigEndian)
	    return ((long)i1 << 32) + (i2 & 0xFFFFFFFFL);
	else
	    return ((long)i2 << 32) + (i1 & 0xFFFFFFFFL);
    }

    /**
     * Maps each VR code to its ValueReader; getValue looks readers up here after resolving "ox"
     * and "xs".
     */
    private static Hashtable readers;

    static {
	readers = new Hashtable();
	// Trailing padding spaces are trimmed before splitting into multiple values.
	readers.put("AE", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    return checkStringVM(readString(in, len).trim());
		}});
	// No trim here, unlike AE, so a padding byte read from the stream stays in the value.
	readers.put("AS", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    return checkStringVM(readString(in, len));
		}});
	readers.put("AT", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // A length that is not a multiple of 4 only warns. The integer division below then
		    // ignores the trailing 1 to 3 bytes, which are skipped.
		    if ((len & 3) != 0) // must be multiple of 4 bytes long
			in.warning("ProtocoleViolation", "AT VR value length");
		    // Unlike the text readers, a zero length falls through to an empty Integer array, not
		    // null, as it does for FL, FD, SL, SS, UL and US.
		    if (len == 4)
			return new Integer(Tag.read(in));
		    // For example a length of 10 reads two tags, then skips 10 & 3 = 2 bytes so the stream
		    // ends exactly at the value's end.
		    Integer[] values = new Integer[checkLength(in, len) / 4];
		    for (int i = 0; i < values.length; i++)
			values[i] = new Integer(Tag.read(in));
		    in.skip(len & 3);
		    return values;
		}});
	readers.put("CS", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    return checkStringVM(readString(in, len).trim());
		}});
	readers.put("DA", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // Each date is parsed separately; a bad one becomes a null slot, so the array length
		    // always equals the token count.
		    String val = readString(in, len).trim();
		    final StringTokenizer st = new StringTokenizer(val, VM_DELIM);
		    int count = st.countTokens();
		    if (count == 0)
			return null;
		    if (count == 1)
			return parseDA(in, st.nextToken());
		    Day[] days = new Day[count];
		    for (int i = 0; i < count; i++)
			days[i] = parseDA(in, st.nextToken());
		    return days;
		}});
	readers.put("DS", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // Same tokenize-and-parse pattern as DA, with each decimal string passed to parseDS.
		    final StringTokenizer st =
			 new StringTokenizer(readString(in, len).trim(), VM_DELIM);
		    int count = st.countTokens();
		    if (count == 0)
			return null;
		    if (count == 1)
			return parseDS(in, st.nextToken());
		    Float[] dss = new Float[count];
		    for (int i = 0; i < count; i++)
			dss[i] = parseDS(in, st.nextToken());
		    return dss;
		}});
	readers.put("DT", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    final StringTokenizer st =
			 new StringTokenizer(readString(in, len).trim(), VM_DELIM);
		    int count = st.countTokens();
		    if (count == 0)
			return null;
		    if (count == 1)
			return parseDT(in, st.nextToken());
		    Date[] dateTimes = new Date[count];
		    for (int i = 0; i < count; i++)
			dateTimes[i] = parseDT(in, st.nextToken());
		    return dateTimes;
		}});
	// Floats are decoded through readInt, so their byte order follows the transfer syntax flag
	// rather than the stream's own setting.
	readers.put("FL", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {		    
		    // Unlike AT, a misaligned FL length returns null; its value bytes are skipped.
		    if ((len & 3) != 0) {
			in.warning("ProtocoleViolation", "FL VR value length");
			in.skip(len);
			return null;
		    }
		    if (len == 4)
			return new Float(Float.intBitsToFloat(readInt(in)));
		    Float[] floats = new Float[checkLength(in, len) / 4];
		    for (int i = 0; i < floats.length; i++)
			floats[i] = new Float(Float.intBitsToFloat(readInt(in)));
		    return floats;
		}});
	// FD requires a multiple of 8 bytes; a misaligned length warns, skips the value and returns
	// null, like FL.
	readers.put("FD", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {		    
		    if ((len & 7) != 0) {
			in.warning("ProtocoleViolation", "FD VR value length");
			in.skip(len);
			return null;
		    }
		    if (len == 8)
			return new Double(Double.longBitsToDouble(readLong(in)));
		    Double[] doubles = new Double[checkLength(in, len) / 8];
		    for (int i = 0; i < doubles.length; i++)
			doubles[i] = new Double(Double.longBitsToDouble(readLong(in)));
		    return doubles;
		}});
	readers.put("IS", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    final StringTokenizer st =
			 new StringTokenizer(readString(in, len).trim(), VM_DELIM);
		    int count = st.countTokens();
		    if (count == 0)
			return null;
		    if (count == 1)
			return parseIS(in, st.nextToken());
		    Integer[] iss = new Integer[count];
		    for (int i = 0; i < count; i++)
			iss[i] = parseIS(in, st.nextToken());
		    return iss;
		}});
	readers.put("LO", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    return checkStringVM(readString(in, len).trim());
		}});
	readers.put("LT", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // The limit 64*16*10 is 10240 characters; longer text only warns. LT is single-valued,
		    // so backslashes are not treated as separators.
		    if (len > 64*16*10)
			in.warning("ProtocoleViolation", "LT VR value length");
		    return readString(in, len).trim();
		}});
        readers.put("OB", new ValueReader() {
                public Object read(InputStreamContext in, long len, int tag)
                     throws IOException, DicomException {
                    // Pixel data in OB is not loaded: a PixelData is created from the context at
                    // the value's start and the value bytes are then skipped.
                    if (tag == Tag.PixelData) {
                        PixelData pd = new PixelData(in, len, "OB");
                        // For undefined length, each item is a tag FFFE,E000 followed by a 4-byte
                        // length whose content is skipped, until the sequence delimitation tag;
                        // its 4-byte length field is skipped too before returning.
                        if (len == 0xFFFFFFFFL) { // indefinite length
                            for (;;) {
                                int itemTag = Tag.read(in);
                                if (itemTag == 0xFFFEE0DD) { // sequence delimitation item
                                    in.skip(4); // skip item length
                                    return pd;
                                }
                                if (itemTag != 0xFFFEE000)
                                    throw new DicomException("ProtocoleViolation",
                                                         "Expected Item or Sequence Delimitation Item");
                                in.skip(readInt(in) & 0xFFFFFFFFL);
                            }
                        } // if len == 0xFFFFFFFF ..
                        else {
                            in.skip(len);
                        }
                        return pd;
                    }
                    else {
                        // Any other OB value is read whole, after checkLength has bounded the
                        // allocation.
                        byte[] value = new byte[checkLength(in, len)];
                        in.is.readFully(value);
                        return value;
                    }
                }});

	readers.put("OF", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // Reads len/4 floats with the input stream's own readFully, which uses that stream's
		    // byte order rather than the transfer syntax flag used by readInt.
		    float[] value = new float[checkLength(in, len)/4];
		    in.is.readFully(value, 0, value.length);
		    return value;
		}});
	readers.put("OW", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // OW pixel data is handled like definite-length OB pixel data: a PixelData is recorded
		    // and the bytes are skipped.
		    if (tag == Tag.PixelData) {
                        PixelData pd = new PixelData(in, len, "OW");
                        in.skip(len);
                        return pd;
                    }
                    else {
                        // Non-pixel OW words are read as len/2 shorts in the input stream's own
                        // byte order.
                        short[] value = new short[checkLength(in, len)/2];
                        in.is.readFully(value, 0, value.length);
                        return value;
                    }
                }});
	readers.put("PN", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // The whole string is not trimmed here; parsePN trims each value, so spaces inside a
		    // value survive.
		    final StringTokenizer st =
			 new StringTokenizer(readString(in, len), VM_DELIM);
		    int count = st.countTokens();
		    if (count == 0)
			return null;
		    if (count == 1)
			return parsePN(in, st.nextToken());
		    PersonName[] pns = new PersonName[count];
		    for (int i = 0; i < count; i++)
			pns[i] = parsePN(in, st.nextToken());
		    return pns;
		}});
	readers.put("SH", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    return checkStringVM(readString(in, len).trim());
		}});
	readers.put("SL", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // A length that is not a multiple of 4 warns, skips the whole value and returns null.
		    if ((len & 3) != 0) { // must be multiple of 4 bytes long
			in.warning("ProtocoleViolation", "SL VR value length");
			in.skip(len);
			return null;
		    }
		    if (len == 4)
			return new Integer(readInt(in));
		    Integer[] values = new Integer[checkLength(in, len) / 4];
		    for (int i = 0; i < values.length; i++)
			values[i] = new Integer(readInt(in));
		    return values;
		}});
	readers.put("SQ", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // Items are collected until the bytes consumed since the value start reach len. With
		    // undefined length (0xFFFFFFFF) only the delimitation item ends the loop.
		    Vector vector = new Vector();
		    long counter = in.getPos();
		    while (in.getPos() - counter < len) {
			DataElement de = new DataElement(in);
			if (de.tag == 0xFFFEE0DD) // sequence delimitation item
			    break;
			// Each DataElement read must be an item; its value is what gets added to the returned
			// Vector.
			if (de.tag != 0xFFFEE000) // item
			    throw new DicomException("ProtocoleViolation",
						 "Expected Sequence Item");
			vector.add(de.value);
		    }
		    // An empty sequence is returned as null rather than an empty Vector.
		    return vector.size() > 0 ? vector : null;
		}});
	readers.put("SS", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // SS needs an even length; an odd one warns, skips the value and returns null.
		    if ((len & 1) != 0) { // must be multiple of 2 bytes long
			in.warning("ProtocoleViolation", "SS VR value length");
			in.skip(len);
			return null;
		    }
		    if (len == 2)
			return new Short(readShort(in));
		    Short[] values = new Short[checkLength(in, len) / 2];
		    for (int i = 0; i < values.length; i++)
			values[i] = new Short(readShort(in));
		    return values;
		}});
	readers.put("ST", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // 64*16 is a 1024-character limit that only warns; ST is single-valued, so the text is
		    // not split on backslashes.
		    if (len > 64*16)
			in.warning("ProtocoleViolation", "ST VR value length");
		    return readString(in, len).trim();
		}});
	readers.put("TM", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    final StringTokenizer st =
			 new StringTokenizer(readString(in, len).trim(), VM_DELIM);
		    int count = st.countTokens();
		    if (count == 0)
			return null;
		    if (count == 1)
			return parseTM(in, st.nextToken());
		    Time[] times = new Time[count];
		    for (int i = 0; i < count; i++)
			times[i] = parseTM(in, st.nextToken());
		    return times;
		}});
	readers.put("UI", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // readString has already dropped one trailing NUL, and trim removes any remaining
		    // padding below or at the space character.
		    return checkStringVM(readString(in, len).trim());
		}});
	readers.put("UL", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {		    
		    if ((len & 3) != 0) { // must be multiple of 4 bytes long
			in.warning("ProtocoleViolation", "UL VR value length");
			in.skip(len);
			return null;
		    }
		    // Masking into a Long keeps unsigned values positive: bytes FF FF FF FF give
		    // 4294967295 rather than -1.
		    if (len == 4)
			return new Long((long)readInt(in) & 0xFFFFFFFFL);
		    Long[] values = new Long[checkLength(in, len) / 4];
		    for (int i = 0; i < values.length; i++)
			values[i] = new Long((long)readInt(in) & 0xFFFFFFFFL);
		    return values;
		}});
	readers.put("UN", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    // Unknown-VR values are kept as the raw bytes, with no interpretation of their
		    // content.
		    byte[] value = new byte[checkLength(in, len)];
		    in.read(value);
		    return value;
		}});

	readers.put("US", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    if ((len & 1) != 0) { // must be multiple of 2 bytes long
			in.warning("ProtocoleViolation", "US VR value length");
			in.skip(len);
			return null;
		    }
		    if (len == 2)
			return new Integer((int)readShort(in) & 0xFFFF);
		    Integer[] values = new Integer[checkLength(in, len) / 2];
		    for (int i = 0; i < values.length; i++)
			values[i] = new Integer((int)readShort(in) & 0xFFFF);
		    return values;
		}});

	readers.put("UT", new ValueReader() {
		public Object read(InputStreamContext in, long len, int tag)
		     throws IOException, DicomException {
		    byte[] b = new byte[checkLength(in, len)];
		    in.read(b);
		    // One trailing space byte, the padding for odd-length text, is dropped. An unknown
		    // charset name surfaces as an UnsupportedEncodingException, which is an IOException.
		    if (len > 0 && b[b.length - 1] == 0x20)
			len--;
		    return new String(b, 0, (int)len, in.enc);
		}});
    }

    /**
     * Called with the stream positioned just after the length field; len is the unsigned length,
     * 0xFFFFFFFF meaning undefined, and tag lets a reader special-case pixel data.
     */
    interface ValueReader {
	Object read(InputStreamContext in, long len, int tag)
	     throws DicomException, IOException;
    }

    /**
     * Called after write has emitted the tag and, for explicit VR, the VR bytes; each writer then
     * emits its own length field and the value.
     */
    interface ValueWriter {
	void write(OutputStreamContext out, int tag, Object value)
	     throws DicomException, IOException;
    }

    /**
     * Maps each VR code to its ValueWriter; OB and OW, UL and SL, US and SS share one instance per
     * pair.
     */
    private static Hashtable writers;

    /**
     * Joins array elements with sep, cutting each to max characters and padding it with spaces up
     * to min. In integer mode non-numbers become "" and numbers are truncated, so {3.7, 12} gives
     * "3\\12".
     */
    private static String join(Object objects, String sep, int min, int max,
			       boolean integer) {
	if (Array.getLength(objects) == 0)
	    return "";
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < Array.getLength(objects); i++) {
	    Object elt = Array.get(objects, i);
	    String s = integer ?
		 (elt instanceof Number ?
		  Integer.toString(((Number)elt).intValue()) : "") :
		 (elt == null ? "" : elt.toString());
	    if (i > 0)
		sb.append(sep);
	    sb.append(s.length() > max ? s.substring(0, max) : s);
	    // This padding always uses a space, whatever pad character buildStringValue was given.
	    for (int j = s.length(); j < min; j++)
		sb.append(' ');
	}
	return new String(sb);
    }
 
    private static String buildStringValue(Object value, int min,
					   int max, char pad,
					   boolean integer) {
	// A null value gives an empty string, which the text writers then send as a zero length.
	if (value == null)
	    return "";
	if (value.getClass().isArray()) {
	    String str = join(value, VM_DELIM, min, max, integer);
	    // Only the joined total is padded to even length, by one pad character; for example
	    // "AB\\C" (4 characters) is left as is, "AB\\CD" gets one more.
	    return (str.length() & 1) == 1 ? str + pad : str;
	}
	String str;
	if (integer) {
	    if (!(value instanceof Number))
		return "";
	    str = Integer.toString(((Number)value).intValue());
	} else
	    str = value.toString();
	// Long enough values are cut to max and then padded to even: with max 16, "ABCDEFGHIJKLMNOPQ"
	// becomes the first 16 characters, already even.
	if (str.length() >= min) {
	    String truncated = str.length() <= max ? str : str.substring(0, max);
	    return (truncated.length() & 1) == 1 ? truncated + pad : truncated;
	}
	// Shorter values are padded to min, then to even: "12" with min 4 gives "12  ", and UI's
	// "1.2.3" with min 0 gets one NUL to become 6 bytes.
	StringBuffer sb = new StringBuffer(str);
	for (int j = str.length(); j < min; j++)
	    sb.append(pad);
 	if ((sb.length() & 1) == 1)
 	    sb.append(pad);
	return new String(sb);
    }

    /**
     * Writes the samples of one image, or every image of a nested Collection in iteration order,
     * and returns the byte count expected from the image size. Planar output writes each band as a
     * whole plane; otherwise bands are interleaved per pixel, or in the subsampled case two
     * first-band samples are followed by one sample of each other band for every pixel pair.
     */
    private final static int writeData(ImageOutputStream output, Object value,
				boolean planar, boolean sub)
	 throws IOException {
	if (value instanceof Collection) {
	    int count = 0;
	    for (Iterator i = ((Collection)value).iterator(); i.hasNext(); )
		count += writeData(output, i.next(), planar, sub);
	    return count;
	}
	IIOImage iioImage = (IIOImage)value;
 
	Raster raster;
	int width, height;
	if (!iioImage.hasRaster()) {
	    RenderedImage ri = iioImage.getRenderedImage();
	    // RenderedImage.getData returns a Raster covering the whole image, so tiled images are
	    // flattened into one raster here.
	    raster = ri.getData();
	    width = ri.getWidth();
	    height = ri.getHeight();
	} else {
	    raster = iioImage.getRaster();
	    width = raster.getWidth();
	    height = raster.getHeight();
	}
	// Strides and offsets below come from ComponentSampleModel, so other sample models are
	// rejected before any byte is written.
	if (!(raster.getSampleModel() instanceof ComponentSampleModel))
	    throw new DicomException("Unsupported", "SampleModel " +
		 raster.getSampleModel().getClass());
	// The stamp is drawn on a copy, so the caller's raster or image is left untouched. The copy
	// starts at (0,0) wherever the source starts.
	WritableRaster wr = raster.createCompatibleWritableRaster();
	wr.setRect(-raster.getMinX(), -raster.getMinY(), raster);
	BufferedImage bi;
 	// The source color model is used when one exists; otherwise a model with one component per
 	// band is built over the copied raster.
 	if (!iioImage.hasRaster() &&
	    iioImage.getRenderedImage().getColorModel() != null)
	    bi = new BufferedImage(iioImage.getRenderedImage().getColorModel(),
				   wr, false, null);
 	else {
 	    // The model gets one colour component per band, described by DicomColorSpace, and the
 	    // sample model's transfer type.
 	    ComponentColorModel colorModel =
 		 new ComponentColorModel(DicomColorSpace.getInstance(null, wr.getNumBands()),
		      false, false, Transparency.OPAQUE, wr.getSampleModel().getTransferType());
 	    bi = new BufferedImage(colorModel, wr, false, null);
	}

	// Stamp
	Graphics2D g2d = bi.createGraphics();
	// The BufferedImage wraps wr directly, so everything drawn from here lands in the same samples
	// that are written to the stream below.
	String label = new String(new char[]{'D'}) + 'E' + "MO";
	// The font size is a third of the smaller side; a 512 by 256 image gets size 85.
	Font font =
	     new Font("SansSerif", 0,
		      Math.min(bi.getHeight(), bi.getWidth()) / 3);
	int stringMetricWidth = g2d.getFontMetrics(font).stringWidth(label);
	int ascent = g2d.getFontMetrics(font).getAscent();
	GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), label);
	// The text is centred horizontally, and the baseline is placed so the ascent is centred
	// vertically: height 256 with ascent 60 gives labelY = 256 - 98 = 158.
	int labelX = (bi.getWidth() - stringMetricWidth) / 2;
	int labelY = bi.getHeight() - (bi.getHeight() - ascent) / 2;
	Rectangle bound = gv.getPixelBounds(g2d.getFontRenderContext(), labelX, labelY); 
	g2d.setColor(Color.BLACK);
	// The black band spans the full width and adds a tenth of the glyph height above and below:
	// glyph bounds 50 pixels tall give 5 pixels of margin and a 60-pixel band.
	g2d.fillRect(0, bound.y - bound.height / 10, bi.getWidth(),
		     bound.height + bound.height / 5);
	g2d.setColor(Color.WHITE);
	g2d.drawGlyphVector(gv, labelX, labelY);

	// Data
	ComponentSampleModel componentSampleModel =
	     (ComponentSampleModel)wr.getSampleModel();
	// For an interleaved three-band byte raster 100 pixels wide, pixelStride is 3 and
	// scanlineStride is 300.
	int pixelStride = componentSampleModel.getPixelStride();
	int scanlineStride = componentSampleModel.getScanlineStride();
	int[] bankIndices = componentSampleModel.getBankIndices();
	// Planar output is chosen by the caller for one sample per pixel or a non-zero planar
	// configuration, and is checked before subsampling.
	if (planar) {
	    for (int i = 0; i < wr.getNumBands(); i++) {
		// getOffset is given the raster origin relative to its sample-model translation, giving
		// band i's first sample; for the copy at (0,0) with no translation that is
		// getOffset(0,0,i).
		int offset = componentSampleModel.getOffset(
		 wr.getMinX() - wr.getSampleModelTranslateX(),
		 wr.getMinY() - wr.getSampleModelTranslateY(), i);
		switch (componentSampleModel.getDataType()) {
		case DataBuffer.TYPE_BYTE: {
		    byte[] data = ((DataBufferByte)wr.getDataBuffer()).
			 getData(bankIndices[i]);
		    // Three cases: a packed plane goes out in one write, rows that are each contiguous go
		    // out row by row, and anything else is gathered per row into tmp.
		    if (scanlineStride == width && pixelStride == 1) {
			output.write(data, offset, width * height);
		    } else if (pixelStride == 1) {
			for (int y = 0; y < height; y++) {
			    output.write(data, offset, width);
			    offset += scanlineStride;
			}
		    } else {
			// Band 1 of interleaved RGB, width 100, starts at offset 1 and gathers data[1],
			// data[4], and so on, then moves 300 samples to the next row.
			int index;
			byte[] tmp = new byte[width];
			for (int y = 0; y < height; y++) {
			    index = offset;
			    for (int x = 0; x < width; x++) {
				tmp[x] = data[index];
				index += pixelStride;
			    }
			    output.write(tmp, 0, width);
			    offset += scanlineStride;
			}
		    }
		    break;
		}
		case DataBuffer.TYPE_SHORT:
		case DataBuffer.TYPE_USHORT: {
		    DataBuffer db = wr.getDataBuffer();
		    short[] data;
		    if (componentSampleModel.getDataType() ==
			 DataBuffer.TYPE_SHORT)
			data = ((DataBufferShort)db).getData(bankIndices[i]);
		    else
			data = ((DataBufferUShort)db).getData(bankIndices[i]);
		    // writeShorts encodes with the output stream's byte order.
		    if (scanlineStride == width && pixelStride == 1) {
			output.writeShorts(data, offset, width * height);
		    } else if (pixelStride == 1){
			for (int y = 0; y < height; y++) {
			    output.writeShorts(data, offset, width);
			    offset += scanlineStride;
			}
		    } else {
			int index;
			short[] tmp = new short[width];
			for (int y = 0; y < height; y++) {
			    index = offset;
			    for (int x = 0; x < width; x++) {
				tmp[x] = data[index];
				index += pixelStride;
			    }
			    output.writeShorts(tmp, 0, width);
			    offset += scanlineStride;
			}
		    }
		}
		}
	    }
	} else if (!sub) {
	    // One start offset per band; bands count as contiguous when the offsets step by one, as 0,
	    // 1, 2 for interleaved RGB.
	    int[] offsets = new int[wr.getNumBands()];
	    for (int k = 0; k < offsets.length; k++)
		offsets[k] = componentSampleModel.getOffset(
		 wr.getMinX() - wr.getSampleModelTranslateX(),
		 wr.getMinY() - wr.getSampleModelTranslateY(), k);
	    boolean contig = true;
	    for (int i = 1; i < offsets.length; i++)
		if (offsets[i] != offsets[i - 1] + 1) {
		    contig = false;
		    break;
		}
	    switch (componentSampleModel.getDataType()) {
	    case DataBuffer.TYPE_BYTE: {
		DataBufferByte dataBuffer = (DataBufferByte)wr.getDataBuffer();
		byte[][] data = dataBuffer.getBankData();
		// A single bank with packed pixels and rows goes out in one write: width 100, RGB gives
		// 300-byte rows and 30000 bytes in total.
		if (dataBuffer.getNumBanks() == 1 && contig &&
		    scanlineStride == width * offsets.length &&
		    pixelStride == offsets.length)
		    output.write(data[0], offsets[0], width * height * offsets.length);
		else if (dataBuffer.getNumBanks() == 1 &&
		    contig && pixelStride == offsets.length) {
		    for (int y = 0; y < height; y++) {
			output.write(data[0], offsets[0], width * offsets.length);
			offsets[0] += scanlineStride;
		    }
		} else {
		    // General case: each row is rebuilt as x*bands + k, taking band k from its own bank,
		    // so separate banks or unusual strides still interleave correctly.
		    byte[] tmp = new byte[width * offsets.length];
		    int index;
		    for (int y = 0; y < height; y++) {
			for (int k = 0; k < offsets.length; k++) {
			    index = offsets[k];
			    byte[] d = data[bankIndices[k]];
			    for (int x = 0; x < width; x++) {
				tmp[x * offsets.length + k] = d[index];
				index += pixelStride;
			    }
			    offsets[k] += scanlineStride;
			}
			output.write(tmp, 0, width * offsets.length);
		    }
		}
		break;
	    }
	    case DataBuffer.TYPE_SHORT:
	    case DataBuffer.TYPE_USHORT: {
		DataBuffer db = wr.getDataBuffer();
		short[][] data;
		if (componentSampleModel.getDataType() ==
		    DataBuffer.TYPE_SHORT)
		    data = ((DataBufferShort)db).getBankData();
		else
		    data = ((DataBufferUShort)db).getBankData();
		if (db.getNumBanks() == 1 && contig &&
		    scanlineStride == width * offsets.length &&
		    pixelStride == offsets.length)
		    output.writeShorts(data[0], offsets[0],
				       width * height * offsets.length);
		else if (db.getNumBanks() == 1 &&
		    contig && pixelStride == offsets.length) {
		    for (int y = 0; y < height; y++) {
			output.writeShorts(data[0], offsets[0], width * offsets.length);
			offsets[0] += scanlineStride;
		    }
		} else {
		    int index;
		    short[] tmp = new short[width * offsets.length];
		    for (int y = 0; y < height; y++) {
			for (int k = 0; k < offsets.length; k++) {
			    index = offsets[k];
			    short[] d = data[bankIndices[k]];
			    for (int x = 0; x < width; x++) {
				tmp[x * offsets.length + k] = d[index];
				index += pixelStride;
			    }
			    offsets[k] += scanlineStride;
			}
			output.writeShorts(tmp, 0, width * offsets.length);
		    }
		}
	    }
	    }
	} else {
	    // Subsampling
	    if ((width & 1) == 1)
		throw new DicomException("ProtocoleViolation",
					 "Image width must be even when " +
					 "using chrominance-subsampled photometric " +
					 "interpretation");
	    int[] offsets = new int[wr.getNumBands()];
	    for (int k = 0; k < offsets.length; k++)
		offsets[k] = componentSampleModel.getOffset(
		 wr.getMinX() - wr.getSampleModelTranslateX(),
		 wr.getMinY() - wr.getSampleModelTranslateY(), k);
	    switch (componentSampleModel.getDataType()) {
	    case DataBuffer.TYPE_BYTE: {
		byte[][] data =
		     ((DataBufferByte)wr.getDataBuffer()).getBankData();
		// Each pair gives two first-band samples plus one of each other band, so a row holds
		// width*(1+(bands-1)/2) samples: width 4, three bands gives Y0 Y1 B0 C0 Y2 Y3 B2 C2, 8
		// bytes.
		byte[] tmp = new byte[width * (1 + ((offsets.length - 1) / 2))];
		int index;
		for (int y = 0; y < height; y++) {
		    index = 0;
		    // A per-row copy of the start offsets lets the pair loop advance freely while the row
		    // starts move by scanlineStride after the row is written.
		    int offs[] = new int[offsets.length];
		    for (int k = 0; k < offsets.length; k++)
			offs[k] = offsets[k];
		    for (int x = 0; x < width; x += 2) {
			tmp[index++] = data[bankIndices[0]][offs[0]];
			tmp[index++] = data[bankIndices[0]][offs[0] + pixelStride];
			offs[0] += 2 * pixelStride;
			for (int k = 1; k < offsets.length; k++) {
			    // The other bands are sampled at the first pixel of each pair; the second pixel's
			    // values for those bands are not written.
			    tmp[index++] = data[bankIndices[k]][offs[k]];
			    offs[k] += 2 * pixelStride;
			}
		    }
		    for (int k = 0; k < offsets.length; k++)
			offsets[k] += scanlineStride;
		    output.write(tmp);
		}
		break;
	    }
	    case DataBuffer.TYPE_SHORT:
	    case DataBuffer.TYPE_USHORT: {
		DataBuffer db = wr.getDataBuffer();
		short[][] data;
		if (componentSampleModel.getDataType() ==
		    DataBuffer.TYPE_SHORT)
		    data = ((DataBufferShort)db).getBankData();
		else
		    data = ((DataBufferUShort)db).getBankData();
		short[] data2 = new short[width * (1 + ((offsets.length - 1) / 2))];
		int index;
		for (int y = 0; y < height; y++) {
		    index = 0;
		    int offs[] = new int[offsets.length];
		    for (int k = 0; k < offsets.length; k++)
			offs[k] = offsets[k];
		    for (int x = 0; x < width; x += 2) {
			data2[index++] = data[bankIndices[0]][offs[0]];
			data2[index++] = data[bankIndices[0]][offs[0] + pixelStride];
			offs[0] += 2 * pixelStride;
			for (int k = 1; k < offsets.length; k++) {
			    data2[index++] = data[bankIndices[k]][offs[k]];
			    offs[k] += 2 * pixelStride;
			}
		    }
		    output.writeShorts(data2, 0, data2.length);
		    for (int k = 0; k < offsets.length; k++)
			offsets[k] += scanlineStride;
		}
		break;
	    }
	    }
	}
	// The returned count comes from the geometry, not from bytes actually written: 640 by 480,
	// three 16-bit bands, subsampled gives 640*480*2*2 = 1228800.
	if (sub) {
	    if (componentSampleModel.getDataType() == DataBuffer.TYPE_BYTE)
		return width * height *
		    (1 + ((wr.getNumBands() - 1) / 2));
	    else
		return width * height *
		    (1 + ((wr.getNumBands() - 1) / 2)) * 2;
	}
	if (componentSampleModel.getDataType() == DataBuffer.TYPE_BYTE)
	    return width * height * wr.getNumBands();
	else
	    return width * height * wr.getNumBands() * 2;
    }

    /**
     * Writes the 4-byte length of a pixel data value and then its samples. Nested Collections
     * multiply into a frame count, so a list of 10 lists of 3 images is 30 frames, and the first
     * leaf image stands for all frames' size, band count and data type.
     */
    private final static void writeImageData(ImageOutputStream output, Object value,
				      boolean planar, boolean sub)
	 throws DicomException, IOException {
	int numFrames = 1;
	Object iioImages = value;
	while (iioImages instanceof Collection) {
	    numFrames *= ((Collection)iioImages).size(); // XXX: overflow !
	    iioImages = ((Collection)iioImages).iterator().next();
	}
	// The innermost first element must be an IIOImage, otherwise nothing is written and the value
	// is rejected.
	if (!(iioImages instanceof IIOImage))
	    throw new DicomException("ProtocoleViolation", "Invalid image data");
	int length;
	SampleModel sm;
	IIOImage iioImage = (IIOImage)iioImages;
	if (iioImage.hasRaster()) {
	    Raster ra = iioImage.getRaster();
	    sm = ra.getSampleModel();
	    // Samples per frame follow the same rule as writeData: all bands, or 1+(bands-1)/2 per
	    // pixel when subsampled.
	    length = numFrames * (ra.getHeight() * ra.getWidth() *
				  (sub ? 1 + ((sm.getNumBands() - 1) / 2) : sm.getNumBands()));
	} else {
	    RenderedImage ri = iioImage.getRenderedImage();
	    sm = ri.getSampleModel();
	    length = numFrames * (ri.getHeight() * ri.getWidth() *
				  (sub ? 1 + ((sm.getNumBands() - 1) / 2) : sm.getNumBands()));
	}
	// Only byte and 16-bit data are written; 16-bit samples double the byte count, and any other
	// type throws before output starts.
	switch (sm.getDataType()) {
	case DataBuffer.TYPE_BYTE:
	    break;
	case DataBuffer.TYPE_SHORT:
	case DataBuffer.TYPE_USHORT:
	    length *= 2;
	    break;
	default:
	    throw new DicomException("ProtocoleViolation", "Invalid pixel type");
	}
	// An odd length is rounded up: three 5 by 5 one-band byte frames give 75, so 76 is written and
	// a zero byte follows the data.
	output.writeInt((length & 1) == 1 ? length + 1 : length);
	// The samples are already on the stream when a mismatch is detected here, for example when
	// frames differ in size from the first one.
	if (writeData(output, value, planar, sub) != length)
	    throw new
		DicomException("ProtocoleViolation", "Not consistent image size");
	if ((length & 1) == 1)
	    output.write(0);
    }

    /**
     * In explicit-VR syntaxes the short-form VRs carry a 2-byte length, while implicit-VR syntaxes
     * always use 4 bytes. Writers for OB, OW, OF, SQ, UN and UT write their reserved bytes and
     * 4-byte length themselves instead of calling this.
     */
    private final static void writeLen(OutputStreamContext out, int len)
	 throws IOException {
	if (out.TS.explicitVR)
	    out.os.writeShort(len);
	else
	    out.os.writeInt(len);
    }

    static {
	writers = new Hashtable();
	writers.put("AE", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // writeBytes sends only the low 8 bits of each char, so every text writer here emits
		    // one byte per character.
		    String str = buildStringValue(value, 0, 16, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	writers.put("AS", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // AS has a fixed width of 4, so shorter values are space-padded and longer ones cut:
		    // "30Y" becomes "30Y ".
		    String str = buildStringValue(value, 4, 4, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	writers.put("AT", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Integer) {
			writeLen(out, 4);
			// Each tag takes 4 bytes, written by Tag.write.
			Tag.write(out.os, ((Integer)value).intValue());
		    } else if (value.getClass().isArray()) {
			writeLen(out, 4 * Array.getLength(value));
			for (int i = 0; i < Array.getLength(value); i++) {
			    Object number = Array.get(value, i);
			    if (number instanceof Number)
				Tag.write(out.os, ((Number)number).intValue());
			    else
				throw new DicomException("ProtocoleViolation",
							 "Incorrect value type for AT VR");
			}
		    } else
			throw new DicomException("ProtocoleViolation",
						 "Incorrect value type for VR AT");
		}});
	writers.put("CS", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    String str = buildStringValue(value, 0, 16, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	writers.put("DA", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Date) {
			// A single date is always 8 characters, already even, so no padding is needed.
			String str = dicom3DAFormat.format((Date)value);
			writeLen(out, 8);
			out.os.writeBytes(str);
		    } else if (value instanceof Date[]) {
			Date[] dates = (Date[])value;
			if (dates.length == 0)
			    writeLen(out, 0);
			else {
			    StringBuffer sb = new StringBuffer(dicom3DAFormat.format(dates[0]));
			    for (int i = 1; i < dates.length; i++) {
				sb.append(VM_DELIM);
				sb.append(dicom3DAFormat.format(dates[i]));
			    }
			    // Joined dates have odd length for any even count: two dates give 8+1+8 = 17,
			    // padded to 18 with a space.
			    if ((sb.length() & 1) == 1)
				sb.append(' ');
			    writeLen(out, sb.length());
			    out.os.writeBytes(new String(sb));
			}
		    } else if (out.strict)
			throw new DicomException("ProtocoleViolation",
						 "Incorrect value type for VR DA");
		    else {
			String str = buildStringValue(value, 0, 255, ' ', false);
			writeLen(out, str.length());
			out.os.writeBytes(str);
		    }
		}});
	writers.put("DS", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // Each decimal string is limited to 16 characters; longer renderings of a number are
		    // cut to that width.
		    String str= buildStringValue(value, 0, 16, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	writers.put("DT", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Date) {
			// A single date formats to 26 characters with a four-digit year and a numeric zone, so
			// the odd-length check rarely applies; for an array, two values give 53 and get one
			// space.
			String str = DTFormatWrite.format((Date)value).trim();
			if ((str.length() & 1) == 1)
			    str = str + ' ';
			writeLen(out, str.length());
			out.os.writeBytes(str);
		    } else if (value instanceof Date[]) {
			Date[] dates = (Date[])value;
			if (dates.length == 0)
			    writeLen(out, 0);
			else {
			    StringBuffer sb =
				 new StringBuffer(DTFormatWrite.format(dates[0]).trim());
			    for (int i = 1; i < dates.length; i++) {
				sb.append(VM_DELIM);
				sb.append(DTFormatWrite.format(dates[i]).trim());
			    }
			    if ((sb.length() & 1) == 1)
				sb.append(' ');
			    writeLen(out, sb.length());
			    out.os.writeBytes(new String(sb));
			}
		    } else if (out.strict)
			throw new
			    DicomException("ProtocoleViolation",
					   "Incorrect value type for VR DT");
		    else {
			String str = buildStringValue(value, 0, 255, ' ', false);
			writeLen(out, str.length());
			out.os.writeBytes(str);
		    }
		}});
	writers.put("FL", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Number) {
			writeLen(out, 4);
			// writeFloat uses the output stream's byte order; an array writes 4 bytes per element
			// after the length.
			out.os.writeFloat(((Number)value).floatValue());
		    } else if (value.getClass().isArray()) {
			writeLen(out, 4 * Array.getLength(value));
			for (int i = 0; i < Array.getLength(value); i++) {
			    Object number = Array.get(value, i);
			    if (number instanceof Number)
				out.os.writeFloat(((Number)number).floatValue());
			    else
				throw new DicomException("ProtocoleViolation",
							 "Incorrect value type for FL VR");
			}
		    } else
			throw new DicomException("ProtocoleViolation",
						 "Incorrect value type for FL VR");
		}});
	writers.put("FD", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Number) {
			writeLen(out, 8);
			out.os.writeDouble(((Number)value).doubleValue());
		    } else if (value.getClass().isArray()) {
			writeLen(out, 8 * Array.getLength(value));
			for (int i = 0; i < Array.getLength(value); i++) {
			    Object number = Array.get(value, i);
			    if (number instanceof Number)
				out.os.writeDouble(((Number)number).doubleValue());
			    else
				throw new DicomException("ProtocoleViolation",
							 "Incorrect value type for FD VR");
			}
		    } else
			throw new DicomException("ProtocoleViolation",
						 "Incorrect value type for VR FD");
		}});
	writers.put("IS", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // Integer mode writes intValue, so a Float 12.9 becomes "12", and non-numbers become
		    // empty.
		    String str = buildStringValue(value, 0, 12, ' ', true);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	writers.put("LO", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    String str = buildStringValue(value, 0, 64, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	writers.put("LT", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // 256*40 is a 10240-character limit, the same as the LT reader's warning threshold.
		    String str = buildStringValue(value, 0, 256 * 40, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});

	ValueWriter vw = new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException { // XXX: encapsulated data
		    // Two reserved zero bytes come before the 4-byte length, as in getValue's read side
		    // for these VRs.
		    if (out.TS.explicitVR)
			out.os.writeShort(0);
		    if (value == null)
			out.os.writeInt(0);
		    else if (value instanceof byte[]) {
			byte[] bytes = (byte[])value;
			// Odd byte arrays get one zero byte and a length one larger, so a 5-byte value is sent
			// as length 6.
			if ((bytes.length & 1) == 1) {
			    out.os.writeInt(bytes.length + 1);
			    out.os.write(bytes);
			    out.os.write(0x00);
			} else {
			    out.os.writeInt(bytes.length);
			    out.os.write(bytes);
			}
		    } else if (value instanceof short[]) {
			short[] shorts = (short[])value;
			out.os.writeInt(shorts.length * 2);
			for (int i = 0; i < shorts.length; i++)
			    out.os.writeShort(shorts[i]);
		    } else if (value instanceof Collection ||
			       value instanceof IIOImage) {
			// Subsampled output is chosen when the photometric interpretation ends in "_422", such
			// as "YBR_FULL_422"; planar output, when requested, is checked first in writeData.
			String photom =
			     out.ds.findString(Tag.PhotometricInterpretation);
			writeImageData(out.os, value,
				       out.ds.findInt(Tag.SamplesPerPixel) == 1 ||
				       out.ds.findInt(Tag.PlanarConfiguration) != 0,
				       photom != null && photom.endsWith("_422"));
		    } else
			throw new DicomException("ProtocoleViolation",
						 new StringBuffer("Incorrect value for VR Ox (").
						 append(value.getClass()).
						 append(")").toString());
		}};
	writers.put("OB", vw);
	writers.put("OW", vw);

	writers.put("OF", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // OF always uses the long form: reserved bytes in explicit VR, then a 4-byte length of
		    // 4 bytes per float.
		    if (out.TS.explicitVR)
			out.os.writeShort(0);
		    if (value == null)
			out.os.writeInt(0);
		    else if (value instanceof float[]) {
			float[] floats = (float[])value;
			out.os.writeInt(floats.length * 4);
			for (int i = 0; i < floats.length; i++)
			    out.os.writeFloat(floats[i]);
		    } else
			throw new DicomException("ProtocoleViolation",
						 new StringBuffer("Incorrect value for VR OF (").
						 append(value.getClass()).
						 append(")").toString());
		}});

	writers.put("PN", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else {
			StringBuffer sb = new StringBuffer();
			// PersonName formats itself into the buffer; arrays are joined with backslashes, and
			// other types fall back to a 64-character string.
			if (value instanceof PersonName)
			    ((PersonName)value).encode( sb );
			else if (value instanceof PersonName[]) {
			    PersonName[] pns = (PersonName[])value;
			    for (int i = 0; i < pns.length; i++) {
				if (i > 0)
				    sb.append(VM_DELIM);
				pns[i].encode( sb );
			    }
			} else
			    sb.append(buildStringValue(value, 0, 64, ' ', false));
                        // Odd totals get one trailing space so the value length stays even.
                        if ((sb.length() & 1) == 1)
			    sb.append(' ');
			writeLen(out, sb.length());
			out.os.writeBytes(new String(sb));
		    }
		}});

	writers.put("SH", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    String str = buildStringValue(value, 0, 16, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});

	writers.put("SQ", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
	            if ( out.TS.explicitVR )
	                out.os.writeShort(0);
	            if (value == null) {
	                out.os.writeInt(0);
	            } else {
	                // A lone DataSet is wrapped as a one-item sequence, so both forms share the
	                // item loop below.
	                if (value instanceof DataSet) {
	                    Object o = value;
	                    value = new ArrayList(1);
	                    ((ArrayList)value).add(o);
	                } else if (!(value instanceof Collection))
	                    throw new DicomException("ProtocoleViolation", "Incorrect value type for VR SQ");
	                // Writing -1 as a 4-byte int gives FFFFFFFF, the undefined length, so no byte
	                // count is needed in advance.
	                out.os.writeInt(-1);
			for (Iterator i = ((Collection)value).iterator(); i.hasNext(); ) {
			    // Each item gets tag FFFE,E000 with undefined length and ends with the item
			    // delimitation FFFE,E00D of length zero.
			    Tag.write(out.os, 0xFFFEE000);
			    out.os.writeInt(-1);
			    Object o = i.next();
			    if (!(o instanceof DataSet))
				throw new DicomException("ProtocoleViolation",
							 "Incorrect value type for VR SQ");
			    ((DataSet)o).write(out.os, out.TS, true);
			    Tag.write(out.os, 0xFFFEE00D);
			    out.os.writeInt(0);
			}
			// The sequence delimitation FFFE,E0DD with zero length closes the sequence; an empty
			// collection writes only this.
			Tag.write(out.os, 0xFFFEE0DD);
			out.os.writeInt(0);
	            }
		}});
	writers.put("ST", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // 64*16 is a 1024-character limit for ST text.
		    String str = buildStringValue(value, 0, 64 * 16, ' ', false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	writers.put("TM", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Date) {
			// A single time is always 10 characters, such as "143005.250"; arrays of two give 21,
			// padded to 22 with a space.
			String str = dicom3TMFormat.format((Date)value);
			writeLen(out, 10);
			out.os.writeBytes(str);
		    } else if (value instanceof Date[]) {
			Date[] dates = (Date[])value;
			if (dates.length == 0)
			    writeLen(out, 0);
			else {
			    StringBuffer sb =
				 new StringBuffer(dicom3TMFormat.format(dates[0]));
			    for (int i = 1; i < dates.length; i++) {
				sb.append(VM_DELIM);
				sb.append(dicom3TMFormat.format(dates[i]));
			    }
			    if ((sb.length() & 1) == 1)
				sb.append(' ');
			    writeLen(out, sb.length());
			    out.os.writeBytes(new String(sb));
			}
		    } else if (out.strict)
			throw new DicomException("ProtocoleViolation",
						 "Incorrect value type for VR TM");
		    else {
			String str = buildStringValue(value, 0, 255, ' ', false);
			writeLen(out, str.length());
			out.os.writeBytes(str);
		    }
		}});
	writers.put("UI", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    // UI values are padded with a NUL byte instead of a space: "1.2.3" is sent as 6 bytes.
		    String str = buildStringValue(value, 0, 64, (char)0x0,
						  false);
		    writeLen(out, str.length());
		    out.os.writeBytes(str);
		}});
	vw = new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Number) {
			writeLen(out, 4);
			// Unsigned values above Integer.MAX_VALUE still come out right: a Long 4294967295
			// gives intValue -1, which writes the same bytes FF FF FF FF.
			out.os.writeInt(((Number)value).intValue());
		    } else if (value.getClass().isArray()) {
			writeLen(out, 4 * Array.getLength(value));
			for (int i = 0; i < Array.getLength(value); i++) {
			    Object number = Array.get(value, i);
			    if (number instanceof Number)
				out.os.writeInt(((Number)number).intValue());
			    else
				throw new DicomException("ProtocoleViolation",
							 "Incorrect value type for long VR");
			}
		    } else
			throw new DicomException("ProtocoleViolation",
					    "Incorrect value type for integer VR");
		}};
	writers.put("UL", vw);
	writers.put("SL", vw);
	writers.put("UN", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (out.TS.explicitVR)
			out.os.writeShort(0);
		    out.os.writeInt(0);
		}});
	vw = new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (value == null)
			writeLen(out, 0);
		    else if (value instanceof Number) {
			writeLen(out, 2);
			// writeShort keeps the low 16 bits, so 65535 for US and -1 for SS both write FF FF.
			out.os.writeShort(((Number)value).intValue());
		    } else if (value.getClass().isArray()) {
			writeLen(out, 2 * Array.getLength(value));
			for (int i = 0; i < Array.getLength(value); i++) {
			    Object number = Array.get(value, i);
			    if (number instanceof Number)
				out.os.writeShort(((Number)number).shortValue());
			    else 
				throw new DicomException("ProtocoleViolation",
							 "Incorrect value type for short VR");
			}
		    } else
			throw new DicomException("ProtocoleViolation",
						 "Incorrect value type for short VR");
		}};
	writers.put("US", vw);
	writers.put("SS", vw);
	writers.put("UT", new ValueWriter() {
		public void write(OutputStreamContext out, int tag, Object value)
		     throws IOException, DicomException {
		    if (out.TS.explicitVR)
			out.os.writeShort(0);
                    if (value == null) {
                        out.os.writeInt(0);
                    } else {
                        String str = value.toString();
			// Odd-length text is padded with one space byte, which the UT reader drops again on
			// input.
			if ((str.length() & 1) == 1) {
			    out.os.writeInt(str.length() + 1);
			    out.os.writeBytes(str);
			    out.os.write(0x20);
			} else {
			    out.os.writeInt(str.length());
			    out.os.writeBytes(str);
			}
		    }
		}});
    }

    /**
     * Reads the length field and the value of an element whose tag and VR have already been read,
     * and returns the decoded value.
     */
    static Object getValue(InputStreamContext context, int tag, String VR)
	 throws IOException, DicomException {
	long len;
	if (context.TS.explicitVR) {
	    // In explicit-VR encoding these VRs and UT have two reserved bytes after the VR, followed
	    // by a 4-byte length. All other VRs carry a 2-byte length directly.
	    if (VR.equals("OB") || VR.equals("OW") || VR.equals("OF") ||
		VR.equals("SQ") || VR.equals("UN")) {
		context.skip(2);
		len = ((long)readInt(context) & 0xFFFFFFFFL);
		// The undefined length 0xFFFFFFFF is odd but allowed, so it is excluded from the warning.
		if (len != 0xFFFFFFFFL && (len & 1) == 1)
		    context.warning("ProtocoleViolation",
				    "OB, OW, OF, SQ or UN value length " +
				    "is not even");
	    } else if (VR.equals("UT")) {
		context.skip(2);
		len = (long)readInt(context) & 0xFFFFFFFFL;
		if ((len & 1) == 1)
		    context.warning("ProtocoleViolation",
				    "UT value length is not even");
	    } else {
		// The 2-byte length is masked to 0..65535 so lengths above 32767 are not negative.
		len = (long)readShort(context) & 0xFFFFL;
		if ((len & 1) == 1)
		    context.warning("ProtocoleViolation", "Value length is not even");
	    }
	} else {
	    // Implicit-VR syntaxes always carry a 4-byte length, whatever the VR.
	    len = (long)readInt(context) & 0xFFFFFFFFL;
	    if (len != 0xFFFFFFFFL && (len & 1) == 1)
		context.warning("ProtocoleViolation", "Value length is not even");
	}
	// The else below belongs to the inner if, so in raw mode both branches return and nothing
	// further down runs for non-sequence values.
	if (context.raw && !"SQ".equals(VR))
	  if ((tag == Tag.PixelData) && context.TS.encapsulated) { // encapsulated pixel data
        	// Encapsulated pixel data is read item by item; each item, including the first,
        	// becomes one byte-array fragment, and the outer length is not used.
        	ArrayList fragments = new ArrayList();
        	for (;;) {
            	    tag = Tag.read(context);
            	    if (tag == 0xFFFEE0DD) { // sequence delimitation item
                	context.skip(4);
                	byte[][] result = new byte[fragments.size()][];
                	fragments.toArray(result);
                	return result;
            	    } else if (tag != 0xFFFEE000) { // item
                	throw new DicomException("ProtocoleViolation", "Expected Sequence Delimitation Item");
            	    } else {
                	// Each fragment length is unsigned and checked against the remaining data
                	// before allocation.
                	int item_length = checkLength(context, (long)readInt(context) & 0xFFFFFFFFL);
                	byte[] item = new byte[item_length];
                	context.read(item);
        		fragments.add(item);
                    }
                }
            }
            else {
            byte[] value = new byte[checkLength(context, len)];
	    context.read(value);
	    return value;
          }
	// A null VR skips the value bytes and returns the shared UnknownValue marker.
	if (VR == null) {
	    context.skip(len);
	    return UnknownValue.instance;
	}
	if (VR.equals("ox")) {
	    // Audio sample data in groups 50xx: the mask keeps the group's high byte and the element,
	    // and element 2002 of the same group picks the VR; tag 5002,200C looks up 5002,2002, and
	    // OB is chosen when that value is non-zero or there is no data set.
	    if ((tag & 0xFF00FFFF) == 0x5000200C) {	// audio sample data
		DataSet ds = context.getCurrentDataSet();
		VR = (ds == null || ds.findInt(tag & 0xFFFF0000 | 0x2002) !=
		      0) ? "OB" : "OW";
	    } else if ((tag & 0xFF00FFFF) == 0x50003000) { // curve data
		DataSet ds = context.getCurrentDataSet();
		// Curve data takes its VR from element 0103 of its group: 1 is SS, 2 FL, 3 FD, 4 SL, and
		// anything else, including no data set, is US.
		switch (ds == null ? 0 : ds.findInt(tag & 0xFFFF0000 | 0x0103)) {
		case 1:
		    VR = "SS";
		    break;
		case 2:
		    VR = "FL";
		    break;
		case 3:
		    VR = "FD";
		    break;
		case 4:
		    VR = "SL";
		    break;
		default:
		    VR = "US";
		}
	    } else
		VR = "OW";
	} else if (VR.equals("xs")) {
	    DataSet ds = context.getCurrentDataSet();
	    DataSet pds = context.getParentDataSet(1);
	    // pixel representation, of the item where it holds one, else of its parent
	    if (ds != null && pds != null && !ds.has(Tag.PixelRepresentation))
		ds = pds;
	    // A pixel representation of 0 means unsigned samples; any other value, or no data set,
	    // reads as SS.
	    VR = (ds != null && ds.findInt(Tag.PixelRepresentation) == 0) ? "US" : "SS";
	}
	// By now "ox" and "xs" have been replaced by concrete VRs, so only codes absent from the table
	// throw.
	ValueReader vr = (ValueReader)readers.get(VR);
	if (vr == null)
	    throw new DicomException("ProtocoleViolation", "Unknown VR:" + VR);
	return vr.read(context, len, tag);
    }

    /**
     * Writes the VR, if the syntax is explicit, and the value of one element whose tag has already
     * been written. Context-dependent VRs are resolved first from the data set being written.
     */
    static void write(OutputStreamContext context, int tag, String VR, Object value)
	throws IOException, DicomException {
	// "up" values are written as UL.
	if (VR.equals("up"))
	    VR = "UL";
	else if (VR.equals("xs"))
	    VR = (context.ds.findInt(Tag.PixelRepresentation) == 0) ?
		 "US" : "SS";
	else if (VR.equals("ox"))
	    if (context.TS.explicitVR)
		if (tag == Tag.PixelData)
		    VR = (context.ds.findInt(Tag.BitsAllocated) <= 8) ?
			 "OB" : "OW";
		else
		    VR = "OW";
	    else
		if (tag == Tag.PixelData || (tag & 0xFF00FFFF) == 0x60003000 ||
		    tag == 0x54001010 ||
		    (tag >= Tag.RedPaletteColorLookupTableData &&
		     tag <= Tag.BluePaletteColorLookupTableData) ||
		    (tag >= 0x00281221 && tag <= 0x00281223))
		    VR = "OW";
		else if ((tag & 0xFF00FFFF) == 0x50003000)
		    switch (context.ds.findInt(tag & 0xFFFF0000 | 0x0103)) {
		    case 1:
			VR = "SS";
			break;
		    case 2:
			VR = "FL";
			break;
		    case 3:
			VR = "FD";
			break;
		    case 4:
			VR = "SL";
			break;
		    default:
			VR = "US";
		    }
		else if ((tag & 0xFF00FFFF) == 0x5000200C)
		    VR = context.ds.findInt(tag & 0xFFFF0000 | 0x2002) == 0 ?
			 "OW" : "OB";
		else
		    VR = "OB";
	// The VR goes out as two ASCII bytes only in explicit-VR syntaxes.
	if (context.TS.explicitVR)
	    context.os.writeBytes(VR);
	// Raw byte values are written unchanged under whatever VR was resolved, with no padding to
	// even length here.
	if (value instanceof byte[]) {
	    byte[] bytes = (byte[])value;
	    if (context.TS.explicitVR) {
		// These VRs take two reserved bytes and a 4-byte length in explicit VR; all other VRs take
		// a 2-byte length.
		if (VR.equals("OB") || VR.equals("UT") || VR.equals("OW") ||
		    VR.equals("OF") || VR.equals("SQ") || VR.equals("UN")) {
		    context.os.writeShort(0);
		    context.os.writeInt(bytes.length);
		} else
		    context.os.writeShort(bytes.length);
	    } else
		context.os.writeInt(bytes.length);
	    context.os.write(bytes);
	} else if (tag == Tag.PixelData && value instanceof byte[][]) {
	    if (context.TS.explicitVR)
		context.os.writeShort(0);
	    context.os.writeInt(0xFFFFFFFF);
	    byte[][] list = (byte[][])value;
	    for (int i = 0; i < list.length; i++) {
		Tag.write(context.os, 0xFFFEE000);
		context.os.writeInt(list[i].length);
		context.os.write(list[i]);
	    }
	    Tag.write(context.os, 0xFFFEE0DD);
	    context.os.writeInt(0);
	} else {
	    // Every other value goes to the VR's writer, which emits the length field itself.
	    ValueWriter vw = (ValueWriter)writers.get(VR);
	    if (vw == null)
		throw new DicomException("ProtocoleViolation", "Unknown VR:" + VR);
	    vw.write(context, tag, value);
	}
    }
}
