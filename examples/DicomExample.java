import java.awt.image.BufferedImage;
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
        File in = new File(args[0]), out = new File(args[1]);
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        ImageReader reader = ImageIO.getImageReaders(iis).next();
        reader.setInput(iis);
        BufferedImage image = reader.read(0);
        if (reader.getFormatName().equals("dicom")) {
            System.out.println(reader.getStreamMetadata());
            ImageIO.write(image, "png", out);
        } else if (!ImageIO.write(image, "dicom", out)) {
            System.err.println("No DICOM writer for this kind of image");
            System.exit(1);
        }
        System.out.println("Wrote " + out);
    }
}
