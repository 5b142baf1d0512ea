/*
 * DICOM photometric interpretations that the JDK has no colour space for get ColorSpace subclasses
 * here, and the class maps between interpretations and colour spaces. Each subclass supplies only
 * toRGB and fromRGB, and the shared CIEXYZ methods pass through sRGB. getInstance picks a space
 * from the interpretation and the sample count, getDicomType and tagToIIOStandard map back to
 * names, and getIndexColorModel turns the three palette LUTs into an 8-bit-per-channel
 * IndexColorModel.
 */
package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;
import java.awt.image.IndexColorModel;

/**
 * The colour spaces of the DICOM photometric interpretations that the JDK has no space for, and
 * the conversions between interpretations and colour spaces.
 */
abstract class DicomColorSpace extends ColorSpace implements Constants {
    /**
     * Shared JDK sRGB space: the CIEXYZ conversions pass through it, and getInstance returns it
     * for every case it does not match otherwise.
     */
    private static final ColorSpace sRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    DicomColorSpace(int type, int numComponents) {
        super(type, numComponents);
    }

    /**
     * CIEXYZ is reached in two steps: the subclass's toRGB gives sRGB components, which the JDK
     * space converts; fromCIEXYZ runs the same steps in reverse order.
     */
    public float[] toCIEXYZ(float[] value) {
        return sRGB.toCIEXYZ(toRGB(value));
    }

    public float[] fromCIEXYZ(float[] value) {
        return fromRGB(sRGB.fromCIEXYZ(value));
    }

    /**
     * Keeps the results of the linear formulas in the 0..1 component range, for example 1.2
     * becomes 1 and -0.1 becomes 0.
     */
    private static float clamp(double v) {
        return v < 0 ? 0f : v > 1 ? 1f : (float)v;
    }

    /** MONOCHROME1: grey where the lowest value is white. */
    static final class Monochrome1 extends DicomColorSpace {
        Monochrome1() {
            super(TYPE_GRAY, 1);
        }

        public float[] toRGB(float[] v) {
            // Inverted grey: a sample of 0 gives white (1, 1, 1) and a sample of 1 gives black.
            float g = clamp(1 - v[0]);
            return new float[] { g, g, g };
        }

        public float[] fromRGB(float[] rgb) {
            // Luma is weighted 0.299, 0.587 and 0.114, then inverted, so white (1, 1, 1) comes
            // back as 0.
            return new float[] { clamp(1 - (0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2])) };
        }
    }

    /** YBR_FULL and YBR_FULL_422 (full range), YBR_PARTIAL_422 (Y 16..235, Cb Cr 16..240). */
    static final class YBR extends DicomColorSpace {
        private final boolean partial;

        YBR(boolean partial) {
            super(TYPE_YCbCr, 3);
            this.partial = partial;
        }

        public float[] toRGB(float[] v) {
            // Cb and Cr are centred on 128/255, so a neutral grey has zero chroma after the
            // subtraction: (0.5, 128/255, 128/255) gives r = g = b = 0.5.
            double y = v[0], cb = v[1] - 128 / 255.0, cr = v[2] - 128 / 255.0;
            if (partial) {
                // Stretches Y from 16..235 to 0..1, with 1.1644 close to 255/219: y = 16/255 gives
                // 0 and y = 235/255 gives about 1.
                y = 1.1644 * (y - 16 / 255.0);
                return new float[] { clamp(y + 1.5960 * cr),
                                     clamp(y - 0.3918 * cb - 0.8130 * cr),
                                     clamp(y + 2.0172 * cb) };
            }
            return new float[] { clamp(y + 1.402 * cr),
                                 clamp(y - 0.344136 * cb - 0.714136 * cr),
                                 clamp(y + 1.772 * cb) };
        }

        public float[] fromRGB(float[] c) {
            double r = c[0], g = c[1], b = c[2];
            // The forward partial conversion puts Y in 16..235 and centres the chroma on 128/255,
            // so black gives Y = 16/255.
            if (partial)
                return new float[] { clamp(0.2568 * r + 0.5041 * g + 0.0979 * b + 16 / 255.0),
                                     clamp(-0.1482 * r - 0.2910 * g + 0.4392 * b + 128 / 255.0),
                                     clamp(0.4392 * r - 0.3678 * g - 0.0714 * b + 128 / 255.0) };
            return new float[] { clamp(0.299 * r + 0.587 * g + 0.114 * b),
                                 clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128 / 255.0),
                                 clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128 / 255.0) };
        }
    }

    /** Four samples: CMYK, or ARGB (alpha first), or RGB followed by alpha. */
    static final class FourSamples extends DicomColorSpace {
        private final String type;

        FourSamples(String type) {
            // Only CMYK gets TYPE_CMYK; ARGB and RGB with alpha get the generic four-colour type.
            super(CMYK.equals(type) ? TYPE_CMYK : TYPE_4CLR, 4);
            this.type = type;
        }

        public float[] toRGB(float[] v) {
            // Each ink's complement is multiplied by the complement of black, so C = M = Y = 0 and
            // K = 0.5 give a grey of 0.5.
            if (CMYK.equals(type))
                return new float[] { clamp((1 - v[0]) * (1 - v[3])),
                                     clamp((1 - v[1]) * (1 - v[3])),
                                     clamp((1 - v[2]) * (1 - v[3])) };
            // o skips the leading alpha sample of ARGB; any other type, null included, is read as
            // RGB followed by alpha.
            int o = ARGB.equals(type) ? 1 : 0;
            return new float[] { v[o], v[o + 1], v[o + 2] };
        }

        public float[] fromRGB(float[] rgb) {
            if (CMYK.equals(type)) {
                // K is 1 minus the brightest channel; for black k = 1, so d falls back to 1 to
                // avoid a division by zero and C, M and Y come out as 0.
                float k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
                float d = k < 1 ? 1 - k : 1;
                return new float[] { (1 - rgb[0] - k) / d, (1 - rgb[1] - k) / d,
                                     (1 - rgb[2] - k) / d, k };
            }
            // The alpha sample is written as 1, fully opaque.
            return ARGB.equals(type) ? new float[] { 1, rgb[0], rgb[1], rgb[2] } :
                new float[] { rgb[0], rgb[1], rgb[2], 1 };
        }
    }

    private static final ColorSpace MONOCHROME1_CS = new Monochrome1();

    /**
     * The colour space of a photometric interpretation; without one, the number of samples
     * decides.
     */
    static ColorSpace getInstance(String photometricInterpretation, int samplesPerPixel) {
        String pi = photometricInterpretation;
        // Four samples are tested before the interpretation, so every four-sample image gets a
        // FourSamples space, with the interpretation as its type.
        if (samplesPerPixel == 4)
            return new FourSamples(pi);
        if (MONOCHROME1.equals(pi))
            return MONOCHROME1_CS;
        if (YBR_FULL.equals(pi) || YBR_FULL_422.equals(pi))
            return new YBR(false);
        if (YBR_PARTIAL_422.equals(pi))
            return new YBR(true);
        if (samplesPerPixel == 1)
            return ColorSpace.getInstance(ColorSpace.CS_GRAY);
        return sRGB;
    }

    /**
     * The colour model of the three palette LUTs. Each descriptor gives the number of entries (0
     * meaning 65536), the first pixel value mapped and the bits of an entry (8 or 16); each
     * entry of the data is one short. Pixel values before the first entry or past the last take
     * the end entries.
     */
    static IndexColorModel getIndexColorModel(int bitsStored, Number[][] descriptors,
                                              short[][] data) throws DicomException {
        // One palette entry for each possible stored value, for example 256 entries for 8 bits
        // stored.
        int size = 1 << bitsStored;
        byte[][] rgb = new byte[3][size];
        for (int c = 0; c < 3; c++) {
            Number[] desc = descriptors[c];
            short[] lut = data[c];
            // A missing or short descriptor, or empty data, in any of the three channels fails the
            // whole colour model.
            if (desc == null || desc.length < 3 || lut == null || lut.length == 0)
                throw new DicomException("ProtocoleViolation", "Invalid palette color lookup table");
            // The count is masked to 16 unsigned bits, so a count stored as a negative short still
            // reads correctly.
            int entries = desc[0].intValue() & 0xFFFF;
            if (entries == 0)
                entries = 65536;
            // The last usable index is bounded by the data actually present, even when the
            // descriptor claims more entries.
            int last = Math.min(entries, lut.length) - 1;
            int first = desc[1].intValue();
            // 16-bit entries keep their high byte, so 0xFF80 becomes 0xFF; 8-bit entries are used
            // as they are.
            int shift = desc[2].intValue() > 8 ? 8 : 0;
            for (int p = 0; p < size; p++) {
                // Pixel value p uses entry p - first, clamped at both ends: with first = 100 and
                // 256 entries, p = 50 takes entry 0 and p = 400 takes entry 255.
                int i = p - first;
                if (i < 0)
                    i = 0;
                if (i > last)
                    i = last;
                rgb[c][p] = (byte)((lut[i] & 0xFFFF) >> shift);
            }
        }
        return new IndexColorModel(bitsStored, size, rgb[0], rgb[1], rgb[2]);
    }

    /** The photometric interpretation of a colour space. */
    static String getDicomType(ColorSpace cs) {
        // Monochrome1 reports TYPE_GRAY, so it is tested before the switch; otherwise it would
        // come out as MONOCHROME2.
        if (cs instanceof Monochrome1)
            return MONOCHROME1;
        switch (cs.getType()) {
        case TYPE_GRAY:
            return MONOCHROME2;
        case TYPE_YCbCr:
            // Every YCbCr space is reported as YBR_FULL, whether or not it is partial.
            return YBR_FULL;
        case TYPE_CMYK:
            return CMYK;
        case TYPE_HSV:
            return HSV;
        default:
            return RGB;
        }
    }

    /** The Image I/O standard ColorSpaceType of a photometric interpretation. */
    static String tagToIIOStandard(String pi) {
        if (pi.startsWith(MONOCHROME))
            return "GRAY";
        if (pi.startsWith("YBR"))
            return "YCbCr";
        if (CMYK.equals(pi) || HSV.equals(pi))
            return pi;
        if (RGB.equals(pi) || ARGB.equals(pi) || PALETTE_COLOR.equals(pi))
            return "RGB";
        // No Image I/O colour space type for other interpretations.
        return null;
    }
}
