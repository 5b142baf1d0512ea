import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.RescaleOp;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Given a DICOM file, prints its metadata and saves frame 0 as PNG; given another image, writes
 * it as DICOM. Image I/O only:
 *   java -cp target/dicom-imageio-1.07.jar examples/DicomExample.java IN OUT
 */
public class DicomExample {
    public static void main(String[] args) throws Exception {
        // Both arguments are required; with fewer, indexing args throws before any file is opened.
        File in = new File(args[0]), out = new File(args[1]);
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        // next() throws NoSuchElementException when no installed reader recognises the input.
        ImageReader reader = ImageIO.getImageReaders(iis).next();
        reader.setInput(iis);
        BufferedImage image = reader.read(0);
        if (reader.getFormatName().equals("dicom")) {
            System.out.println(reader.getStreamMetadata());
            // The frame holds the stored samples. Java takes those of a grey component colour
            // model for linear light, while DICOM grey is shown as it is: they are scaled to 8 bits
            ColorModel cm = image.getColorModel();
            if (cm instanceof ComponentColorModel && cm.getNumComponents() == 1) {
                BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(),
                                                       BufferedImage.TYPE_BYTE_GRAY);
                // The highest stored value maps to 255. For 12-bit samples the factor is 255/4095,
                // so 4095 becomes 255 and 2048 about 128.
                new RescaleOp(255f / ((1 << cm.getComponentSize(0)) - 1), 0, null)
                    .filter(image.getRaster(), grey.getRaster());
                image = grey;
            }
            // Drawn into an RGB image, the frame's colour model turns it into colours
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(),
                                                  BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(image, 0, 0, null);
            ImageIO.write(rgb, "png", out);
        } else if (!ImageIO.write(image, "dicom", out)) {
            System.err.println("No DICOM writer for this kind of image");
            System.exit(1);
        }
        System.out.println("Wrote " + out);
    }
}
