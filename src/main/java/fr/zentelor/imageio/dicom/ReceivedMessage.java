package fr.zentelor.imageio.dicom;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.ImageInputStream;

/**
 * A DIMSE message being received: its command, then its data set when one follows. The data
 * set's bytes go to a temporary file, so that its pixel data can be read later.
 */
final class ReceivedMessage {
    private final Association association;
    private final ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
    private File file;
    private OutputStream dataBytes;

    DataSet command;
    DataSet data;
    /** The transfer syntax of the data set. */
    TransferSyntax ts;
    /** The stream the data set was read from. */
    ImageInputStream iis;
    final Warnings warnings = new Warnings();

    /**
     * Both kinds of warning go to the same list; the number of a numbered warning is dropped.
     */
    private final DicomWarningListener wl = new DicomWarningListener() {
        public void warning(String key, String message) {
            warnings.add(key, message);
        }
        public void warning(int number, String key, String message) {
            warnings.add(key, message);
        }
    };

    ReceivedMessage(Association association) {
        this.association = association;
    }

    /** Adds the fragments of a PDU; true once the message is whole. */
    boolean add(PDU.DataTf pdu) throws IOException {
        // A PDU can hold several PDVs, including the end of the command and fragments of the data
        // set, so all are processed.
        boolean whole = false;
        for (int i = 0; i < pdu.pdvs.size(); i++) {
            PDU.DataTf.PDV pdv = (PDU.DataTf.PDV) pdu.pdvs.get(i);
            if (pdv.command) {
                commandBytes.write(pdv.data);
                if (pdv.last) {
                    command = new DataSet(new InputStreamContext(
                        new ByteArrayImageInputStream(commandBytes.toByteArray()), wl, false), true);
                    // A Command Data Set Type (0000,0800) of 0x0101 means no data set follows, so
                    // the command alone is the whole message.
                    whole = command.findInt(0x00000800) == 0x0101;
                }
            } else {
                // The first data fragment fixes the transfer syntax, from the presentation context
                // negotiated for the PDV's id, and opens the temporary file; later fragments
                // append to it.
                if (dataBytes == null) {
                    AbstractSyntax as = (AbstractSyntax) association.syn_id_hash.get(new Integer(pdv.id));
                    if (as == null || as.selected_ts == null)
                        throw new DicomException("ProtocoleViolation",
                                                 "Data on presentation context " + pdv.id);
                    ts = as.selected_ts;
                    file = File.createTempFile("dicom", ".dat");
                    dataBytes = new BufferedOutputStream(new FileOutputStream(file));
                }
                dataBytes.write(pdv.data);
                if (pdv.last) {
                    // Closing flushes the buffered bytes to the file before it is opened again for
                    // reading.
                    dataBytes.close();
                    InputStreamContext isc = new InputStreamContext(new TempFileImageInputStream(file),
                                                                    ts, wl, association.raw);
                    data = new DataSet(isc, true);
                    iis = isc.is;
                    whole = true;
                }
            }
        }
        return whole;
    }
}
