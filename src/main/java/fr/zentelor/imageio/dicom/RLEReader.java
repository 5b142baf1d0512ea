/*
 * Decodes an RLE Lossless frame into a raster one band at a time: the header is read once, then
 * each band's segments are decoded in order, most significant byte first, and their bytes are
 * stacked into the band's sample values.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

/**
 * Decodes one frame of RLE Lossless (PS3.5 annex G): a 64-byte header giving the number of
 * segments and their offsets, then one PackBits segment for each byte of each sample, most
 * significant byte first.
 */
final class RLEReader {

    void readRLEImage(ImageInputStream frame, WritableRaster raster, int bitsAllocated,
                      boolean br_subsampled) throws IOException {
        int width = raster.getWidth(), height = raster.getHeight();
        int bands = raster.getNumBands();
        int bytes = bitsAllocated > 8 ? 2 : 1;
        frame.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        long start = frame.getStreamPosition();
        int segments = frame.readInt();
        // The header always has 15 offset slots, whatever the segment count, each an unsigned
        // 32-bit count of bytes from the frame's start.
        long[] offsets = new long[15];
        for (int i = 0; i < 15; i++)
            offsets[i] = frame.readInt() & 0xFFFFFFFFL;
        // The count is checked only after all 64 header bytes are read; 3 bands of 16 bits need 6
        // segments.
        if (segments != bands * bytes)
            throw new DicomException("ProtocoleViolation", "RLE frame has " + segments +
                                     " segments, " + bands * bytes + " expected");
        int n = width * height;
        int[] samples = new int[n];
        byte[] segment = new byte[n];
        for (int band = 0; band < bands; band++) {
            // Cleared so that bits left from the previous band are not shifted up into this one.
            java.util.Arrays.fill(samples, 0);
            for (int k = 0; k < bytes; k++) {
                // The segment index is band * bytes + k: for 16-bit RGB, the low byte of band 1 is
                // segment 3.
                frame.seek(start + offsets[band * bytes + k]);
                decode(frame, segment);
                for (int i = 0; i < n; i++)
                    samples[i] = (samples[i] << 8) | (segment[i] & 0xFF);
            }
            raster.setSamples(raster.getMinX(), raster.getMinY(), width, height, band, samples);
        }
    }

    /** Decodes one PackBits segment until out is full. */
    private static void decode(ImageInputStream in, byte[] out) throws IOException {
        int pos = 0;
        while (pos < out.length) {
            // A signed control byte: 0 to 127 copies n + 1 literal bytes, -1 to -127 repeats the
            // next byte 1 - n times (pos - n + 1, so -3 gives 4 copies), and -128 is skipped; runs
            // are clipped at the end of out.
            int n = in.readByte();
            if (n >= 0) {
                int len = Math.min(n + 1, out.length - pos);
                in.readFully(out, pos, len);
                pos += len;
                if (len < n + 1)
                    break;
            } else if (n != -128) {
                byte v = in.readByte();
                int end = Math.min(pos - n + 1, out.length);
                while (pos < end)
                    out[pos++] = v;
            }
        }
    }
}
