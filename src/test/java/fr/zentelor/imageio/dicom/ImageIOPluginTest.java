/*
 * Checks that Image I/O picks up the DICOM reader and writer through its service lookup, first on
 * the test's own class path and then in a child JVM that sees the plug-in only through a temporary
 * jar. The in-process test looks the plug-ins up by format name and by content, reads a sample,
 * and writes it back out. The last test checks that the reader provider refuses bytes that are not
 * DICOM.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.Test;

/** Job 1: Image I/O finds the reader and the writer through META-INF/services. */
public class ImageIOPluginTest {

    @Test
    public void imageIOFindsTheReaderAndTheWriter() throws Exception {
        // next() throws NoSuchElementException when no plug-in is registered for the name, and
        // only the first one found is checked.
        assertTrue(ImageIO.getImageReadersByFormatName("dicom").next() instanceof DicomReader);
        assertTrue(ImageIO.getImageWritersByFormatName("dicom").next() instanceof DicomWriter);

        ImageInputStream iis = ImageIO.createImageInputStream(Samples.file("gray8.dcm"));
        // getImageReaders asks each provider whether it can decode the stream, so this checks
        // detection by content rather than by name.
        Iterator it = ImageIO.getImageReaders(iis);
        assertTrue(((ImageReader) it.next()) instanceof DicomReader);

        BufferedImage bi = ImageIO.read(Samples.file("gray8.dcm"));
        Samples.assertPixels("gray8", bi.getRaster(), Samples.GRAY8);

        File out = File.createTempFile("plugin", ".dcm");
        out.deleteOnExit();
        // ImageIO.write returns false when no writer takes the format, and reading the written
        // file back must give the 32-pixel width.
        assertTrue(ImageIO.write(bi, "dicom", out));
        assertEquals(Samples.W, ImageIO.read(out).getWidth());
    }

    /** A program that loads the plug-in in a class loader of its own. */
    public static class Host {
        public static void main(String[] args) throws Exception {
            // scanForPlugins looks for service entries through the context class loader, so that
            // loader must hold the jar named by args[0] before the scan.
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { new URL(args[0]) }));
            ImageIO.scanForPlugins();
            // Printed without a newline, so the parent can compare the whole output with the
            // width.
            System.out.print(ImageIO.read(new File(args[1])).getWidth());
        }
    }

    @Test
    public void loadsInAHostsClassLoaderFromAJarWithoutTheSerializedDictionary() throws Exception {
        File classes = new File(DicomReader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = File.createTempFile("plugin", ".jar");
        jar.deleteOnExit();
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
        // The walk includes the root directory itself; directories are skipped, and .ser files are
        // left out so the jar carries no serialized dictionary.
        Object[] files = Files.walk(classes.toPath()).toArray();
        for (int i = 0; i < files.length; i++) {
            Path f = (Path) files[i];
            if (Files.isDirectory(f) || f.toString().endsWith(".ser"))
                continue;
            // Entry names are relative to the classes root and use '/' as jar entries require.
            jos.putNextEntry(new JarEntry(classes.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
            Files.copy(f, jos);
        }
        jos.close();
        // the system class path holds the tests only, not the plug-in
        File tests = new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                                       "-cp", tests.getPath(), Host.class.getName(),
                                       jar.toURI().toString(), Samples.file("gray8.dcm").getPath())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The \A delimiter makes the whole output one token, read until the child closes its
        // output; an empty output makes next() throw.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertEquals(0, p.waitFor());
        assertEquals(String.valueOf(Samples.W), out);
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
