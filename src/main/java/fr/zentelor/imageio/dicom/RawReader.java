package fr.zentelor.imageio.dicom;

import java.awt.image.BandedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * Reads one native (uncompressed) frame from the stream's position into a raster.
 */
abstract class RawReader {
    /**
     * Reads 8 or 16 bit samples, in the given byte order for OW words, each shifted right by
     * shift, masked to bitsStored bits and sign-extended when signed. A banded raster takes the
     * samples plane by plane; YBR_FULL_422 (Y Y Cb Cr for each pair of pixels) is widened to
     * three samples a pixel.
     */
    static void readRaw(ImageInputStream iis, WritableRaster raster, boolean bigEndian,
                        int bitsAllocated, int bitsStored, int shift, boolean isOW,
                        boolean signed, boolean br_subsampled) throws IOException {
        int width = raster.getWidth(), height = raster.getHeight();
        int bands = raster.getNumBands();
        int count = br_subsampled ? width * height * 2 : width * height * bands;
        int bytes = bitsAllocated > 8 ? 2 : 1;
        boolean msbFirst = bigEndian && isOW;
        // A big-endian OW word holds its second 8-bit sample first, so whole words are read
        byte[] b = new byte[msbFirst ? (count * bytes + 1) & ~1 : count * bytes];
        iis.readFully(b);
        int[] samples = new int[br_subsampled ? width * height * 3 : count];
        // The guard is needed because Java shifts ints by the count mod 32, so 1 << 32 is 1, not
        // 0.
        int mask = bitsStored >= 32 ? -1 : (1 << bitsStored) - 1;
        int sign = 1 << (bitsStored - 1);
        for (int i = 0; i < count; i++) {
            int v;
            if (bytes == 1)
                v = b[msbFirst ? i ^ 1 : i] & 0xFF;
            else if (msbFirst)
                v = ((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF);
            else
                v = ((b[2 * i + 1] & 0xFF) << 8) | (b[2 * i] & 0xFF);
            // Sign extension uses bit bitsStored-1: for 12 bits stored, 0xFFF becomes -1 and 0x7FF
            // stays 2047.
            v = (v >> shift) & mask;
            if (signed && (v & sign) != 0)
                v |= ~mask;
            samples[i] = v;
        }
        int x = raster.getMinX(), y = raster.getMinY();
        if (br_subsampled) {
            int[] pixels = new int[width * height * 3];
            // Each 4 samples Y0 Y1 Cb Cr make two pixels (Y0,Cb,Cr) and (Y1,Cb,Cr).
            for (int p = 0, s = 0; p < width * height; p += 2, s += 4) {
                pixels[3 * p] = samples[s];
                pixels[3 * p + 3] = samples[s + 1];
                pixels[3 * p + 1] = pixels[3 * p + 4] = samples[s + 2];
                pixels[3 * p + 2] = pixels[3 * p + 5] = samples[s + 3];
            }
            raster.setPixels(x, y, width, height, pixels);
        } else if (raster.getSampleModel() instanceof BandedSampleModel && bands > 1) {
            int[] plane = new int[width * height];
            for (int band = 0; band < bands; band++) {
                System.arraycopy(samples, band * plane.length, plane, 0, plane.length);
                raster.setSamples(x, y, width, height, band, plane);
            }
        } else
            raster.setPixels(x, y, width, height, samples);
    }
}
