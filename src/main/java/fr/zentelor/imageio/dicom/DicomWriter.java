package fr.zentelor.imageio.dicom;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * The class of a dicom image writer. Can handle sequences of frames.
 **/
public class DicomWriter extends ImageWriter {

    /**
     * Metadata of the sequence being built. Set by prepareWriteSequence and cleared by
     * endWriteSequence, abort and dispose.
     */
    private DicomMetadata md;
    /**
     * Frames collected between prepareWriteSequence and endWriteSequence. It is null outside that
     * span, so canRemoveImage and canInsertImage then return false.
     */
    private ArrayList sequence;
    /**
     * Tells if we are in raw mode. In raw mode the metadata is not normalized before writing,
     * and no image can be written.
     **/
    private boolean raw;

    final DicomWarningListener wl;

    DicomWriter(ImageWriterSpi originatingProvider) {
        super(originatingProvider);
        this.raw = false;
        // Passes dicom warnings on to the listeners registered on this ImageWriter. The
        // two-argument form reports them with code 0.
        wl = new DicomWarningListener() {
                public void warning(int code, String key, String val) {
                    processWarningOccurred(code, DicomException.localize(key) + ": " + val);
                }
                public void warning(String key, String val) {
                    warning(0, key, val);
                }
            };
    }

    /**
     * Set the value of the rawMode parameter.
     * In raw mode the metadata is not normalized before writing.
     * @param raw The new value of the rawMode parameter.
     **/
    public void setRawMode(boolean raw) {
        this.raw = raw;
    }

    public boolean canWriteRasters() {
        return true;
    }

    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
        return new DicomMetadata();
    }

    public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
        return null;
    }

    /**
     * Converts a standard image metadata into a dicom one.
     * Also accept a dicom stream metadata.
     **/
    public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
        // In raw mode the input is returned unchanged, so getMD's cast fails unless the input is
        // already a DicomMetadata.
        if ( raw ) {
            return inData;
        }
        if ( inData instanceof DicomMetadata ) {
            DicomMetadata m = (DicomMetadata)inData;
            DataSet ds = new DataSet();
            // Builds a new DataSet, so pixel data added later never lands in the caller's data
            // set. The element objects themselves are shared.
            for (Iterator it = m.obj.ds.values().iterator(); it.hasNext();) {
                DataElement e = (DataElement)it.next();
                // skip Pixel Data and group length elements
                if ( e.tag != Tag.PixelData &&
                     Tag.getElementNumber(e.tag) != 0 ) {
                    ds.add(e);
                }
            }
            return new DicomMetadata(ds, m.obj.sopClass, m.obj.sopInstance, m.obj.transferSyntax);
        } else if ( inData.isStandardMetadataFormatSupported() ) {
            Node tree = inData.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
            if ( tree != null ) {
                try {
                    DicomMetadata m = new DicomMetadata(new DataSet(), null, null, null);
                    m.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, tree);
                    return m;
                } catch (IIOInvalidTreeException e) {
                    // A tree that cannot be merged gives null, the same result as an unsupported
                    // format.
                    return null;
                }
            }
        }
        return null;
    }


    public IIOMetadata convertImageMetadata(IIOMetadata inData,
                                            ImageTypeSpecifier imageType,
                                            ImageWriteParam param) {
        return null;
    }


    /**
     * Completes missing data in a metadata from the image dimensions and models.
     **/
    private void updateFromImage(DicomMetadata metadata, IIOImage image) throws DicomException {
        if ( image.hasRaster() ) {
            Raster r = image.getRaster();
            metadata.updateFromImage(r.getWidth(), r.getHeight(), r.getSampleModel(), null);
        } else {
            RenderedImage i = image.getRenderedImage();
            metadata.updateFromImage(i.getWidth(), i.getHeight(), i.getSampleModel(), i.getColorModel());
        }
    }

    /**
     * Writes a single object.
     * @param metadata The metadata. If the metadata
     * is null, a default metadata is created.
     * @param image The image information. Must be null in raw mode.
     * @param param The writing parameters.
     **/
    public void write(IIOMetadata metadata, IIOImage image,
                      ImageWriteParam param) throws IOException {
        // Raw mode writes metadata only, so it is checked before any state is touched.
        if ( raw && image != null ) {
            throw new DicomException("ApplicationError", "cannot write IIOImage in raw mode");
        }
        clearAbortRequest();
        // This local shadows the field, so a single write leaves a sequence in progress untouched.
        DicomMetadata md = getMD(metadata);
        if ( image != null ) {
            updateFromImage(md, image);
            // Pixel data is added after updateFromImage, so the metadata already describes the
            // image's size and sample model.
            md.obj.ds.add(Tag.PixelData, image);
        }
        normalizeAndWrite(md);
    }

    private void normalizeAndWrite(DicomMetadata md) throws IOException {
        // remove 0 length for non-pixeldata elements
        if ( !raw ) {
            md.normalize(wl);
        }

        // A PeerAE never reaches this point, because setOutput has already wrapped it in a
        // StorageSCU.
        if ( output instanceof ImageOutputStream ) {
            md.obj.write((ImageOutputStream)output);
        } else if ( output instanceof StorageSCU ) {
            ((StorageSCU)output).store(md.obj, wl);
        } else if ( output instanceof QueryRetrieveSCP.Operation ) {
            ((QueryRetrieveSCP.Operation)output).sendObject(md.obj, wl);
        } else {
            throw new IllegalStateException("Output not set");
        }
    }

    public boolean canWriteSequence() {
        return true;
    }

    public boolean canRemoveImage(int i) {
        return sequence != null && sequence.size() > i;
    }

    public boolean canInsertImage(int i) {
        return sequence != null && sequence.size() >= i;
    }

    public void prepareWriteSequence(IIOMetadata o) {
        clearAbortRequest();
        md = getMD(o);
        sequence = new ArrayList();
    }

    public void abort( ) {
        super.abort();
        sequence = null;
        md = null;
    }

    /**
     * Add a frame to the sequence. If this is the first frame,
     * updates the metadata from image.
     * @param image The image. Images must have the same dimensions.
     * @param param The writing parameters.
     **/
    public void writeToSequence(IIOImage image, ImageWriteParam param) throws DicomException {
        if ( raw ) {
            throw new DicomException("ApplicationError", "cannot writetoSequence in raw mode");
        }
        // Only the first frame fills the metadata. Later frames are assumed to share its
        // dimensions, and nothing checks this.
        if ( sequence.isEmpty() ) {
            updateFromImage(md, image);
        }
        sequence.add(image);
    }

    public void removeImage(int i) {
        sequence.remove(i);
    }

    /**
     * Insert a frame to the sequence. If this is the first frame,
     * updates the metadata from image.
     * @param image The image. Images must have the same dimensions.
     * @param param The writing parameters.
     **/
    public void writeInsert(int i, IIOImage image, ImageWriteParam param) throws DicomException {
        if ( raw ) {
            throw new DicomException("ApplicationError", "cannot writeInsert in raw mode");
        }
        if ( sequence.isEmpty() ) {
            updateFromImage(md, image);
        }
        // A negative index appends the frame at the end.
        if ( i < 0 ) {
            sequence.add(image);
        } else {
            sequence.add(i, image);
        }
    }

    /**
     * Convert, normalize and write the sequence as object.
     * If the sequence has more than one element, create a sequence
     * of frame with tag 7FE0,0010.
     **/
    public void endWriteSequence() throws IOException {
        // Several frames are stored as the whole list and one frame as itself. With no frames, no
        // pixel data element is added.
        if ( sequence.size() > 1 ) {
            md.obj.ds.add(Tag.PixelData, sequence);
        } else if ( sequence.size() == 1 ) {
            md.obj.ds.add(Tag.PixelData, sequence.get(0));
        }
        normalizeAndWrite(md);
        // The state is cleared only after a successful write. If writing throws, the sequence and
        // metadata remain.
        sequence = null;
        md = null;
    }

    private DicomMetadata getMD(IIOMetadata o) {
        // With no metadata a fresh default one is used. Otherwise the metadata is converted, which
        // strips pixel data and group lengths.
        return (DicomMetadata)(o==null?getDefaultStreamMetadata(null):convertStreamMetadata(o, null));
    }

    public void dispose() {
        super.dispose();
        md = null;
        sequence = null;
    }

    public void setOutput(Object output) {
        // A peer is wrapped so that normalizeAndWrite can send to it through the StorageSCU
        // branch.
        if ( output instanceof PeerAE ) {
            output = new StorageSCU((PeerAE)output);
        }
        super.setOutput(output);
    }
}
