/*
 * Describes the writer to ImageIO: the constructor fills the inherited fields ImageIO reads to
 * match a request by format name, suffix, MIME type or output kind, and names the native and
 * standard stream metadata formats. canEncodeImage filters image layouts before a writer is asked
 * for, and createWriterInstance hands back a new DicomWriter bound to this provider.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * The class of a dicom image writer service provider. This class is called by the ImageIO API.
 **/
public final class DicomWriterSpi extends ImageWriterSpi {

    public DicomWriterSpi() {
        vendorName = "Zentelor";
        version = "1.07";
        names = new String[] { "dicom" };
        MIMETypes = new String[] { "application/dicom" };
        nativeStreamMetadataFormatClassName = "fr.zentelor.imageio.dicom.DicomMetadataFormat";
        nativeStreamMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";
        pluginClassName = "fr.zentelor.imageio.dicom.DicomWriter";
        suffixes = new String[] { "dcm" };
        supportsStandardStreamMetadataFormat = true;
        // PeerAE appears here although the writer never writes to one directly:
        // DicomWriter.setOutput wraps a PeerAE into a StorageSCU before storing it.
        outputTypes = new Class[] { ImageOutputStream.class,
                                    StorageSCU.class,
                                    PeerAE.class,
                                    QueryRetrieveSCP.Operation.class };
        readerSpiNames = new String[] { "fr.zentelor.imageio.dicom.DicomReaderSpi" };
    }

    public String getDescription(Locale locale) {
        return "DICOM V3.0 writer";
    }

    /**
     * Accept all algorithmic compatible data. Are accepted:
     * <ul>
     * <li>data buffers of type byte, short or ushort</li>
     * <li>data buffers 1, 3 or 4 bands</li>
     * </ul>
     **/
    public boolean canEncodeImage(ImageTypeSpecifier type) {
        // Only the band count and the data type are tested; for example a 3-band sample model of
        // TYPE_INT is refused, as is a 2-band one of TYPE_BYTE.
        SampleModel sm = type.getSampleModel();
        if ( sm.getNumBands() != 1 && sm.getNumBands() != 3 && sm.getNumBands() != 4 ) {
            return false;
        }
        if ( sm.getDataType() != DataBuffer.TYPE_BYTE &&
             sm.getDataType() != DataBuffer.TYPE_SHORT &&
             sm.getDataType() != DataBuffer.TYPE_USHORT ) {
            return false;
        }
        return true;
    }

    public ImageWriter createWriterInstance(Object output) {
        // The output argument is ignored; each call gives a fresh writer whose output is set later
        // through setOutput.
        return new DicomWriter(this);
    }

}
