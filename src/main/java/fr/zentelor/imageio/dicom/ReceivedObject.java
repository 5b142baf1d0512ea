package fr.zentelor.imageio.dicom;

import javax.imageio.stream.ImageInputStream;

/**
 * An object received over the network, with the stream its data set was read from; a
 * DicomReader takes it as input.
 */
public class ReceivedObject {
    final DicomObject obj;
    final ImageInputStream iis;
    /**
     * The same Warnings instance as the message's, so warnings added to either show in both.
     */
    final Warnings warnings;

    ReceivedObject(ReceivedMessage msg, String sopClass, String sopInstance) {
        obj = new DicomObject(msg.data, sopClass, sopInstance, msg.ts);
        // The stream the data set was read from, kept so that pixel data can be read from it
        // afterwards.
        iis = msg.iis;
        warnings = msg.warnings;
    }
}
