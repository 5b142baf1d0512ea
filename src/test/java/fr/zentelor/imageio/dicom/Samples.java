/*
 * Gives the tests the sample files as resources, a reader set on a file, and formulas for the
 * expected pixels. assertPixels compares a formula against a raster on the rows listed in ROWS,
 * over every column and band.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The sample files under src/test/resources, made by dcmtk from 32x24 pictures; tests compare
 * the rows that the DEMO band leaves alone.
 */
final class Samples {
    static final int W = 32, H = 24;
    static final int[] ROWS = { 0, 1, 5, 20, 23 };

    static File file(String name) throws IOException {
        try {
            // getResource gives null for a missing name, so toURI throws; any failure is turned
            // into an IOException that names the file.
            return new File(Samples.class.getResource(name).toURI());
        } catch (Exception e) {
            throw new IOException(name, e);
        }
    }

    static DicomReader reader(String name) throws IOException {
        return reader(file(name));
    }

    static DicomReader reader(File in) throws IOException {
        DicomReader r = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
        r.setInput(ImageIO.createImageInputStream(in));
        return r;
    }

    interface Pixel {
        int sample(int x, int y, int band);
    }

    /**
     * The loop width and band count come from the raster, not from W, and the message names the
     * column, row and band of the first mismatch.
     */
    static void assertPixels(String what, Raster r, Pixel p) {
        for (int i = 0; i < ROWS.length; i++)
            for (int x = 0; x < r.getWidth(); x++)
                for (int b = 0; b < r.getNumBands(); b++)
                    assertEquals(what + " (" + x + "," + ROWS[i] + ") band " + b,
                                 p.sample(x, ROWS[i], b), r.getSample(x, ROWS[i], b));
    }

    /** The test pictures of gray8.dcm, rgb.dcm and gray12.dcm. */
    static final Pixel GRAY8 = new Pixel() {
        // For example, (31, 23) gives 248 + 23 = 271, which the mask turns into 15.
        public int sample(int x, int y, int b) { return (x * 8 + y) & 255; }
    };
    static final Pixel RGB = new Pixel() {
        public int sample(int x, int y, int b) { return b == 0 ? x * 8 : b == 1 ? y * 10 : (x + y) * 4; }
    };
    static final Pixel GRAY12 = new Pixel() {
        // For example, (31, 23) gives 3720 + 69 = 3789.
        public int sample(int x, int y, int b) { return (x * 120 + y * 3) & 0xFFF; }
    };
}
