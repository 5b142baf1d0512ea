package fr.zentelor.imageio.dicom;

import java.io.IOException;

/**
 * Where the Pixel Data value lies in its stream. The reader seeks there when it decodes a frame.
 */
final class PixelData {
    /** Stream position of the value (of the first item when encapsulated). */
    final long pos;
    /** Value length, 0xFFFFFFFF when undefined. */
    final long l;
    /**
     * Taken from the context when constructed, like pos, so construct this while the stream stands
     * at the value.
     */
    final TransferSyntax TS;
    final String VR;

    PixelData(InputStreamContext isc, long len, String VR) throws IOException {
        pos = isc.getPos();
        // Kept as an unsigned long: toString compares against 0xFFFFFFFFL, which a length of -1
        // would not match.
        l = len;
        TS = isc.TS;
        this.VR = VR;
    }

    public String toString() {
        return "Pixel data (" + VR + ", " +
            (l == 0xFFFFFFFFL ? "encapsulated" : l + " bytes") + " at " + pos + ")";
    }
}
