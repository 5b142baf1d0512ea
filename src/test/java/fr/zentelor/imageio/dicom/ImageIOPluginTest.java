package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.Test;

/** Job 1: Image I/O finds the reader and the writer through META-INF/services. */
public class ImageIOPluginTest {

    @Test
    public void imageIOFindsTheReaderAndTheWriter() throws Exception {
        assertTrue(ImageIO.getImageReadersByFormatName("dicom").next() instanceof DicomReader);
        assertTrue(ImageIO.getImageWritersByFormatName("dicom").next() instanceof DicomWriter);

        ImageInputStream iis = ImageIO.createImageInputStream(Samples.file("gray8.dcm"));
        Iterator it = ImageIO.getImageReaders(iis);
        assertTrue(((ImageReader) it.next()) instanceof DicomReader);

        BufferedImage bi = ImageIO.read(Samples.file("gray8.dcm"));
        Samples.assertPixels("gray8", bi.getRaster(), Samples.GRAY8);

        File out = File.createTempFile("plugin", ".dcm");
        out.deleteOnExit();
        assertTrue(ImageIO.write(bi, "dicom", out));
        assertEquals(Samples.W, ImageIO.read(out).getWidth());
    }

    @Test
    public void canDecodeInputRefusesOtherFormats() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), "png", png);
        DicomReaderSpi spi = new DicomReaderSpi();
        assertFalse(spi.canDecodeInput(new MemoryCacheImageInputStream(
            new java.io.ByteArrayInputStream(png.toByteArray()))));
        assertFalse(spi.canDecodeInput(new MemoryCacheImageInputStream(
            new java.io.ByteArrayInputStream(new byte[10]))));
    }
}
