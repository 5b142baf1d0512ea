/*
 * Checks the grayscale pipeline on sample files: applyGrayscaleTransformations turns a read frame
 * into an image whose color model maps modality values to grey through a window, a VOI LUT or,
 * with neither, the frame's own minimum and maximum, with MONOCHROME1 inverted. It also checks the
 * model that getTransformedImageTypes offers and that writing an image keeps its window or VOI
 * LUT.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.junit.Test;

/** Job 5: modality rescale or LUT, then window or VOI LUT, MONOCHROME1. */
public class GrayscaleTest {

    /**
     * The blue byte of getRGB equals the grey level, since all three channels match.
     */
    private static int grey(BufferedImage bi, int x, int y) {
        return bi.getRGB(x, y) & 0xFF;
    }

    @Test
    public void rescaleThenWindow() throws Exception {
        // ct.dcm: stored 824, 1064, 1324, 2000 in bands of 8 columns; intercept -1024,
        // window 40/400
        DicomReader r = Samples.reader("ct.dcm");
        // The model works on modality values: with center 40 and width 400, -200 is below -160 and
        // gives 0, 40 gives 0.501 of 255, about 128, and 300 is above 239 and gives 255.
        ColorModel cm = ((ImageTypeSpecifier) r.getTransformedImageTypes(0).next()).getColorModel();
        assertEquals(0, cm.getRed(new short[] { -200 }));
        assertEquals(128, cm.getRed(new short[] { 40 }), 1);
        assertEquals(255, cm.getRed(new short[] { 300 }));

        BufferedImage bi = r.getDicomMetadata().applyGrayscaleTransformations(r.read(0), 0);
        assertTrue(bi.getColorModel() instanceof VOIWindowColorModel);
        // The raster holds rescaled values: 824 - 1024 = -200, then 40, 300 and 976 in the later
        // bands.
        assertEquals(-200, bi.getRaster().getSample(0, 0, 0));
        assertEquals(0, grey(bi, 0, 0));
        assertEquals(128, grey(bi, 8, 0), 1);
        assertEquals(255, grey(bi, 16, 0));
        assertEquals(255, grey(bi, 24, 23));

        File out = File.createTempFile("window", ".dcm");
        out.deleteOnExit();
        // Writing the windowed image must store its window and the rescaled samples, which read
        // back as -200.
        assertTrue(ImageIO.write(bi, "dicom", out));
        DicomReader back = Samples.reader(out);
        assertEquals(40, back.getDicomMetadata().getAttributeInt(Tag.WindowCenter));
        assertEquals(400, back.getDicomMetadata().getAttributeInt(Tag.WindowWidth));
        assertEquals(-200, back.read(0).getRaster().getSample(0, 0, 0));
    }

    @Test
    public void withoutWindowTheFrameRangeIsUsed() throws Exception {
        String[] files = { "gray12.dcm", "mono1.dcm" };
        for (int f = 0; f < files.length; f++) {
            DicomReader r = Samples.reader(files[f]);
            Raster raw = r.read(0).getRaster();
            BufferedImage bi = r.getDicomMetadata().applyGrayscaleTransformations(r.read(0), 0);
            int[] mm = Operations.minmax(raw);
            // Only pixels at the frame's minimum or maximum are checked, as black and white,
            // swapped for MONOCHROME1.
            int black = f == 0 ? 0 : 255; // MONOCHROME1 is inverted
            for (int y = 0; y < Samples.H; y++)
                for (int x = 0; x < Samples.W; x++) {
                    int v = raw.getSample(x, y, 0);
                    if (v == mm[0])
                        assertEquals(files[f], black, grey(bi, x, y));
                    else if (v == mm[1])
                        assertEquals(files[f], 255 - black, grey(bi, x, y));
                }
        }
    }

    @Test
    public void twelveBitModalityLUTAndSignedVOILUTInImplicitVR() throws Exception {
        // modality-lut12.dcm: stored 1000 + 8x, Modality LUT 256\1000\12 of 2000 + 8i, window
        // 3000/1000
        DicomReader r = Samples.reader("modality-lut12.dcm");
        BufferedImage bi = r.getDicomMetadata().applyGrayscaleTransformations(r.read(0), 0);
        // At x = 7 stored 1056 is LUT entry 56, giving 2448, below the window's bottom of 2500, so
        // 0; at x = 16 entry 128 gives 3024 and (3024 - 2999.5) / 999 + 0.5 = 0.525, about 134; at
        // x = 24 it gives 3536, above 3499, so 255.
        assertEquals(0, grey(bi, 7, 0));
        assertEquals(134, grey(bi, 16, 0), 1);
        assertEquals(255, grey(bi, 24, 0));
        // voilut-signed-implicit.dcm: stored 8x - 100 + y, VOI LUT 256\-100\8 of 255 - i
        r = Samples.reader("voilut-signed-implicit.dcm");
        // On row 0 stored 8x - 100 is LUT entry 8x, whose value 255 - 8x becomes the grey level.
        bi = r.getDicomMetadata().applyGrayscaleTransformations(r.read(0), 0);
        for (int x = 0; x < Samples.W; x++)
            assertEquals(255 - 8 * x, grey(bi, x, 0));
    }

    @Test
    public void voiLUT() throws Exception {
        // voilut.dcm: stored 0..3 in bands of 8 columns, LUT 10, 130, 250, 255
        DicomReader r = Samples.reader("voilut.dcm");
        // A VOI LUT gives a VOILUTColorModel; stored 2 maps to the third entry, 250.
        ColorModel cm = ((ImageTypeSpecifier) r.getTransformedImageTypes(0).next()).getColorModel();
        assertTrue(cm instanceof VOILUTColorModel);
        assertEquals(250, cm.getRed(new byte[] { 2 }));
        BufferedImage bi = r.getDicomMetadata().applyGrayscaleTransformations(r.read(0), 0);
        int[] lut = { 10, 130, 250, 255 };
        for (int x = 0; x < Samples.W; x++)
            assertEquals(lut[x / 8], grey(bi, x, 0));

        File out = File.createTempFile("voilut", ".dcm");
        out.deleteOnExit();
        assertTrue(ImageIO.write(bi, "dicom", out));
        DicomReader back = Samples.reader(out);
        // The written file must keep the VOI LUT as a sequence item whose descriptor starts with
        // its 4 entries.
        DataSet item = back.getDicomMetadata().getAttributes().findDataSet(Tag.VOILUTSequence);
        assertNotNull(item);
        assertEquals(4, ((Number[]) item.findValue(Tag.LUTDescriptor))[0].intValue());
    }
}
