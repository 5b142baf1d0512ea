/*
 * Writes images, rasters and frame sequences with DicomWriter to temporary files, then reads them
 * back with DicomReader to compare samples and attributes. picture builds the test image, temp
 * gives a fresh unused path and writer opens a DicomWriter on it. Further cases set default
 * metadata by modality, convert PNG metadata with a palette, insert into and remove from a
 * sequence, and copy files in raw mode with their elements, transfer syntax and pixel bytes
 * unchanged.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.Test;

/** Jobs 6, 7 and 8: images, rasters and sequences written, raw copies. */
public class DicomWriterTest {

    /**
     * setRGB goes through the image's color model, so gray and indexed types store converted
     * values; at x = 3, y = 2 the packed color is red 24, green 20, blue 20.
     */
    private static BufferedImage picture(int type) {
        BufferedImage b = new BufferedImage(Samples.W, Samples.H, type);
        for (int y = 0; y < Samples.H; y++)
            for (int x = 0; x < Samples.W; x++)
                b.setRGB(x, y, (x * 8) << 16 | (y * 10) << 8 | (x + y) * 4);
        return b;
    }

    /**
     * createTempFile makes the file, which is then deleted so only a unique unused name remains,
     * still marked for deletion on exit.
     */
    private static File temp() throws IOException {
        File f = File.createTempFile("writer", ".dcm");
        f.deleteOnExit();
        f.delete();
        return f;
    }

    /**
     * Takes the first writer registered for the dicom format and points it at a file stream on
     * out.
     */
    private static DicomWriter writer(File out) throws IOException {
        DicomWriter w = (DicomWriter) ImageIO.getImageWritersByFormatName("dicom").next();
        w.setOutput(new FileImageOutputStream(out));
        return w;
    }

    @Test
    public void writesImagesThatReadBack() throws Exception {
        int[] types = { BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY,
                        BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_INDEXED };
        // Expected PhotometricInterpretation for each image type, in the same order as types.
        String[] photometric = { "MONOCHROME2", "MONOCHROME2", "RGB", "PALETTE COLOR" };
        for (int i = 0; i < types.length; i++) {
            final BufferedImage b = picture(types[i]);
            File f = temp();
            assertEquals(true, ImageIO.write(b, "dicom", f));
            DicomReader r = Samples.reader(f);
            DicomMetadata md = r.getDicomMetadata();
            assertEquals(photometric[i], md.getAttributeString(Tag.PhotometricInterpretation));
            assertEquals("1.2.840.10008.5.1.4.1.1.7", md.getAttributeString(0x00080016));
            // The SOP instance UID written as an attribute must equal the one kept in obj, and
            // plain writing uses explicit little-endian.
            assertEquals(md.getAttributeString(0x00080018), md.obj.sopInstance);
            assertEquals(TransferSyntax.EXPLICIT_LITTLEENDIAN, md.obj.transferSyntax);
            final BufferedImage back = r.read(0);
            Samples.assertPixels("type " + types[i], back.getRaster(), new Samples.Pixel() {
                public int sample(int x, int y, int band) { return b.getRaster().getSample(x, y, band); }
            });
            // getRGB must match too, so the color model survives the round trip as well as the
            // samples.
            assertEquals(b.getRGB(3, 2), back.getRGB(3, 2));
        }
    }

    @Test
    public void writesRastersAndMetadata() throws Exception {
        BufferedImage[] pictures = { picture(BufferedImage.TYPE_BYTE_GRAY),
                                     picture(BufferedImage.TYPE_3BYTE_BGR) };
        for (int i = 0; i < pictures.length; i++) {
            File f = temp();
            // A bare raster with no color model or metadata must still read back with the same
            // band values.
            writer(f).write(null, new IIOImage(pictures[i].getRaster(), null, null), null);
            final BufferedImage b = pictures[i];
            Samples.assertPixels("raster " + i, Samples.reader(f).read(0).getRaster(), new Samples.Pixel() {
                public int sample(int x, int y, int band) { return b.getRaster().getSample(x, y, band); }
            });
        }

        // a region whose origin is not (0,0) reads back from its own origin
        Raster region = pictures[0].getData(new Rectangle(10, 6, 20, 18));
        File f = temp();
        writer(f).write(null, new IIOImage(region, null, null), null);
        Raster back = Samples.reader(f).read(0).getRaster();
        // back starts at (0, 0) while the region's samples lie at x + 10 and y 6.
        for (int x = 0; x < 20; x++)
            assertEquals(region.getSample(x + 10, 6, 0), back.getSample(x, 0, 0));

        // This writer's first output only serves for getDefaultStreamMetadata; setOutput then
        // points it at a fresh file.
        DicomWriter w = writer(temp());
        DicomMetadata md = (DicomMetadata) w.getDefaultStreamMetadata(null);
        // Setting modality CT gives a different SOP class from the plain image above, and an
        // unknown modality throws a DicomException.
        md.setModality("CT");
        md.setAttribute(0x00100010, "Doe^Jane");
        f = temp();
        w.setOutput(new FileImageOutputStream(f));
        w.write(md, new IIOImage(picture(BufferedImage.TYPE_USHORT_GRAY), null, null), null);
        DicomMetadata written = Samples.reader(f).getDicomMetadata();
        assertEquals("1.2.840.10008.5.1.4.1.1.2", written.getAttributeString(0x00080016));
        assertEquals("Doe^Jane", written.getAttributeString(0x00100010));
        try {
            md.setModality("XX");
            fail();
        } catch (DicomException e) {
        }

        // An indexed image is written as PNG so that its image metadata carries the palette;
        // convertStreamMetadata must turn it into red palette LUT data matching the
        // IndexColorModel at index 100.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture(BufferedImage.TYPE_BYTE_INDEXED), "png", png);
        ImageReader pngReader = ImageIO.getImageReadersByFormatName("png").next();
        pngReader.setInput(new MemoryCacheImageInputStream(
            new java.io.ByteArrayInputStream(png.toByteArray())));
        DicomMetadata converted =
            (DicomMetadata) w.convertStreamMetadata(pngReader.getImageMetadata(0), null);
        java.awt.image.IndexColorModel icm =
            (java.awt.image.IndexColorModel) picture(BufferedImage.TYPE_BYTE_INDEXED).getColorModel();
        short[] red = (short[]) converted.getAttribute(Tag.RedPaletteColorLookupTableData);
        assertEquals(icm.getRed(100), red[100]);
    }

    @Test
    public void writesASequenceOfFrames() throws Exception {
        File f = temp();
        DicomWriter w = writer(f);
        // Before any frame canInsertImage(0) is true, meaning an insert can go at the start of an
        // empty sequence.
        w.prepareWriteSequence(null);
        assertTrue(w.canInsertImage(0));
        BufferedImage[] frames = new BufferedImage[4];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new BufferedImage(Samples.W, Samples.H, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < Samples.H; y++)
                for (int x = 0; x < Samples.W; x++)
                    frames[i].getRaster().setSample(x, y, 0, 10 + 40 * i);
        }
        w.writeToSequence(new IIOImage(frames[0], null, null), null);
        w.writeToSequence(new IIOImage(frames[1], null, null), null);
        // After two frames, index 2 (the end) accepts an insert but index 3 does not.
        assertTrue(w.canInsertImage(2));
        assertFalse(w.canInsertImage(3));
        // Inserting at 0 gives the order 2, 0, 1, then frame 3 is appended and removed again, so
        // frame 0 of the file reads 10 + 40 * 2 = 90.
        w.writeInsert(0, new IIOImage(frames[2], null, null), null);
        w.writeToSequence(new IIOImage(frames[3], null, null), null);
        w.removeImage(3);
        w.endWriteSequence();

        DicomReader r = Samples.reader(f);
        assertEquals(3, r.getDicomMetadata().getAttributeInt(Tag.NumberOfFrames));
        assertEquals(3, r.getNumImages(true));
        int[] order = { 2, 0, 1 };
        for (int i = 0; i < order.length; i++)
            assertEquals(10 + 40 * order[i], r.read(i).getRaster().getSample(0, 0, 0));
    }

    @Test
    public void rawModeCopiesAFile() throws Exception {
        // One RLE multi-frame file and one big-endian file, each copied in raw mode.
        String[] names = { "frames3-rle.dcm", "gray12-bigendian.dcm" };
        for (int i = 0; i < names.length; i++) {
            DicomReader r = Samples.reader(names[i]);
            r.setRawMode(true);
            DicomMetadata original = r.getDicomMetadata();
            File f = temp();
            DicomWriter w = writer(f);
            w.setRawMode(true);
            // Raw writing takes the metadata alone; a second write that also brings an image
            // throws a DicomException.
            w.write(original, null, null);
            try {
                w.write(original, new IIOImage(picture(BufferedImage.TYPE_BYTE_GRAY), null, null), null);
                fail();
            } catch (DicomException e) {
            }

            DicomReader copy = Samples.reader(f);
            copy.setRawMode(true);
            DicomMetadata md = copy.getDicomMetadata();
            // The copy keeps the transfer syntax and tag set, and its PixelData is compared as
            // byte[][] or byte[], whichever form the raw reader gives.
            assertEquals(original.obj.transferSyntax, md.obj.transferSyntax);
            assertEquals(original.getAttributes().keySet(), md.getAttributes().keySet());
            Object a = original.getAttribute(Tag.PixelData), b = md.getAttribute(Tag.PixelData);
            if (a instanceof byte[][])
                assertArrayEquals((byte[][]) a, (byte[][]) b);
            else
                assertArrayEquals((byte[]) a, (byte[]) b);
            // With raw mode off and the input set again, the copy's pixels decode to the same
            // sample at (3, 1) as a fresh read of the source file.
            copy.setRawMode(false);
            copy.setInput(ImageIO.createImageInputStream(f));
            assertEquals(Samples.reader(names[i]).read(0).getRaster().getSample(3, 1, 0),
                         copy.read(0).getRaster().getSample(3, 1, 0));
        }
    }
}
