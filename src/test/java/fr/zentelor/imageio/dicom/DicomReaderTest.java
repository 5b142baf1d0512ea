/*
 * Reads the sample files through DicomReader and compares every sample of the raster with a
 * pattern from Samples: each pixel format, byte order and VR encoding, RLE and JPEG frames,
 * multi-frame files read out of order, a stream that yields at most two bytes a read, a compressed
 * syntax with no decoder, and a truncated file. Expected values are given as Samples.Pixel
 * callbacks computing the sample at x, y and band, so one assertPixels call covers a whole raster.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

import org.junit.Test;

/** Jobs 2 and 3: frames read as images, native and compressed. */
public class DicomReaderTest {

    /**
     * Checks the size of image 0 against Samples.W and Samples.H, then reads the frame asked for.
     */
    private static BufferedImage read(String name, int frame) throws IOException {
        DicomReader r = Samples.reader(name);
        assertEquals(name, Samples.W, r.getWidth(0));
        assertEquals(name, Samples.H, r.getHeight(0));
        return r.read(frame);
    }

    @Test
    public void readsEachPixelFormatAndEncoding() throws Exception {
        Samples.assertPixels("gray8", read("gray8.dcm", 0).getRaster(), Samples.GRAY8);
        Samples.assertPixels("gray8-bigendian", read("gray8-bigendian.dcm", 0).getRaster(), Samples.GRAY8);
        // The same 12-bit pixels in four encodings must give identical rasters.
        String[] gray12 = { "gray12.dcm", "gray12-implicit.dcm", "gray12-bigendian.dcm",
                            "gray12-deflated.dcm" };
        for (int i = 0; i < gray12.length; i++)
            Samples.assertPixels(gray12[i], read(gray12[i], 0).getRaster(), Samples.GRAY12);
        // Signed samples come back negative: at x = 0, y = 0 the expected value is -3000.
        Samples.assertPixels("signed16", read("signed16.dcm", 0).getRaster(), new Samples.Pixel() {
            public int sample(int x, int y, int b) { return x * 200 - 3000 + y; }
        });
        Samples.assertPixels("rgb", read("rgb.dcm", 0).getRaster(), Samples.RGB);
        Samples.assertPixels("planar", read("planar.dcm", 0).getRaster(), Samples.RGB);
        // The raster keeps the stored luminance and chroma values: band 0 rises by 8 a column
        // while bands 1 and 2 stay 100 and 200.
        Samples.assertPixels("ybr422", read("ybr422.dcm", 0).getRaster(), new Samples.Pixel() {
            public int sample(int x, int y, int b) { return b == 0 ? x * 8 : b == 1 ? 100 : 200; }
        });

        // The raster holds the stored values; only getRGB inverts them, so a stored 17 at (2, 1)
        // gives grey 255 - 17 = 238 in each channel.
        BufferedImage mono1 = read("mono1.dcm", 0);
        Samples.assertPixels("mono1", mono1.getRaster(), Samples.GRAY8);
        assertEquals(0xFFFFFF - 0x010101 * 17, mono1.getRGB(2, 1) & 0xFFFFFF);
        assertEquals(0, mono1.getRGB(0, Samples.H / 2) & 0xFFFFFF); // DEMO band, left of the text

        // The raster keeps the palette indices while getRGB looks them up, giving red 43, green
        // 212 and blue 128.
        BufferedImage palette = read("palette.dcm", 0);
        Samples.assertPixels("palette", palette.getRaster(), Samples.GRAY8);
        assertEquals(0x2BD480, palette.getRGB(5, 3) & 0xFFFFFF); // 43, 255 - 43, 128

        DicomReader r = Samples.reader("frames3.dcm");
        assertEquals(3, r.getNumImages(true));
        // Frames are read from last to first, so each must be found by its index rather than by
        // reading on; frame 2 at (0, 0) expects 100.
        for (int f = 2; f >= 0; f--) {
            final int frame = f;
            Samples.assertPixels("frame " + f, r.read(f).getRaster(), new Samples.Pixel() {
                public int sample(int x, int y, int b) { return (x * 8 + y + frame * 50) & 255; }
            });
        }
    }

    @Test
    public void readsRLEAndJPEGFrames() throws Exception {
        Samples.assertPixels("gray8-rle", read("gray8-rle.dcm", 0).getRaster(), Samples.GRAY8);
        Samples.assertPixels("gray12-rle", read("gray12-rle.dcm", 0).getRaster(), Samples.GRAY12);
        Samples.assertPixels("rgb-rle", read("rgb-rle.dcm", 0).getRaster(), Samples.RGB);
        Samples.assertPixels("signed12-rle", read("signed12-rle.dcm", 0).getRaster(), new Samples.Pixel() {
            public int sample(int x, int y, int b) { return x * 10 - 100 + y; }
        });
        // Only frame 1 of the multi-frame RLE file is decoded, with 50 added to each sample and
        // kept to 8 bits.
        DicomReader r = Samples.reader("frames3-rle.dcm");
        assertEquals(3, r.getNumImages(true));
        Samples.assertPixels("frame 1", r.read(1).getRaster(), new Samples.Pixel() {
            public int sample(int x, int y, int b) { return (x * 8 + y + 50) & 255; }
        });

        // Row 2 of the DICOM image is compared with the same picture read as a plain JPEG,
        // allowing 2 levels of difference per sample.
        BufferedImage jpeg = ImageIO.read(Samples.file("rgb.jpg"));
        BufferedImage dicom = ImageIO.read(Samples.file("jpeg.dcm"));
        for (int x = 0; x < Samples.W; x++)
            for (int b = 0; b < 3; b++)
                assertEquals(jpeg.getRaster().getSample(x, 2, b), dicom.getRaster().getSample(x, 2, b), 2);
    }

    @Test
    public void readsFromAStreamThatGivesTwoBytesARead() throws Exception {
        // ImageInputStream.read may give fewer bytes than asked; this one gives two at most
        final ImageInputStream file = ImageIO.createImageInputStream(Samples.file("gray12.dcm"));
        // streamPos advances by the bytes actually read, and seek moves both the wrapped stream
        // and this stream's position, so getStreamPosition stays in step with the file.
        ImageInputStreamImpl trickle = new ImageInputStreamImpl() {
            public int read() throws IOException {
                int c = file.read();
                if (c >= 0)
                    streamPos++;
                return c;
            }
            public int read(byte[] b, int off, int len) throws IOException {
                int n = file.read(b, off, Math.min(len, 2));
                if (n > 0)
                    streamPos += n;
                return n;
            }
            public void seek(long pos) throws IOException {
                file.seek(pos);
                super.seek(pos);
            }
        };
        // Both the metadata and the pixels are read through the trickling stream.
        DicomReader r = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
        r.setInput(trickle);
        assertEquals("Doe^John", r.getDicomMetadata().getAttributeString(0x00100010));
        Samples.assertPixels("gray12", r.read(0).getRaster(), Samples.GRAY12);
    }

    @Test
    public void compressedSyntaxWithoutDecoderIsADicomException() throws Exception {
        // Reading is asked of a JPEG-LS file; the DicomException message must mention the helper
        // reader it lacks.
        DicomReader r = Samples.reader("gray8-jpegls.dcm");
        try {
            r.read(0);
            fail();
        } catch (DicomException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("helper reader") >= 0);
        }
    }

    /**
     * The copy drops the last 500 bytes, which fall inside the pixel data; read must throw an
     * IOException rather than return a partial image.
     */
    @Test
    public void fileCutInItsPixelDataIsAnIOException() throws Exception {
        File cut = File.createTempFile("cut", ".dcm");
        cut.deleteOnExit();
        byte[] b = Files.readAllBytes(Samples.file("gray12.dcm").toPath());
        RandomAccessFile raf = new RandomAccessFile(cut, "rw");
        raf.write(b, 0, b.length - 500);
        raf.close();
        DicomReader r = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
        r.setInput(new FileImageInputStream(cut));
        try {
            r.read(0);
            fail();
        } catch (IOException e) {
        }
    }
}
