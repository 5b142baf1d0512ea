package fr.zentelor.imageio.dicom;

import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataFormatImpl;

/**
 * The native metadata format of DicomMetadata, as getAsTree builds it: the root
 * fr_zentelor_imageio_dicom_1.0 has one child for each data element, in tag order, named by
 * its attribute, or by its tag when the dictionary does not know it. A child has no attributes and
 * no children; its user object is its DataElement.
 */
public class DicomMetadataFormat extends IIOMetadataFormatImpl {
    /**
     * A name equal to this is the root. Any other name is treated as a data element.
     */
    private static final String ROOT = "fr_zentelor_imageio_dicom_1.0";
    private static DicomMetadataFormat instance;

    private DicomMetadataFormat() {
        // SOME: the root's children are optional and come in the order getChildNames gives.
        super(ROOT, CHILD_POLICY_SOME);
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized IIOMetadataFormat getInstance() {
        if (instance == null)
            instance = new DicomMetadataFormat();
        return instance;
    }

    /** Every name other than the root's is a data element's. */
    private static boolean isDataElement(String elementName) {
        // Null is rejected with IllegalArgumentException, as IIOMetadataFormat requires.
        if (elementName == null)
            throw new IllegalArgumentException("elementName == null");
        return !elementName.equals(ROOT);
    }

    /** Any data element may appear, whatever the image. */
    public boolean canNodeAppear(String elementName, ImageTypeSpecifier imageType) {
        return true;
    }

    public int getChildPolicy(String elementName) {
        // Data element names are never added to the format, and the superclass methods throw
        // IllegalArgumentException for names they don't know. That is why each method branches on
        // isDataElement.
        return isDataElement(elementName) ? CHILD_POLICY_EMPTY : super.getChildPolicy(elementName);
    }

    /** The root's children are the attributes of the dictionary, in tag order. */
    public String[] getChildNames(String elementName) {
        return isDataElement(elementName) ? null : Dictionary.getNames();
    }

    public String[] getAttributeNames(String elementName) {
        // A data element has no attributes.
        return isDataElement(elementName) ? new String[0] : super.getAttributeNames(elementName);
    }

    public String getElementDescription(String elementName, Locale locale) {
        return isDataElement(elementName) ? null : super.getElementDescription(elementName, locale);
    }

    public int getObjectValueType(String elementName) {
        // The user object is of class DataElement, with no constraint on its value.
        return isDataElement(elementName) ? VALUE_ARBITRARY : super.getObjectValueType(elementName);
    }

    public Class getObjectClass(String elementName) {
        return isDataElement(elementName) ? DataElement.class : super.getObjectClass(elementName);
    }

    public Object getObjectDefaultValue(String elementName) {
        return isDataElement(elementName) ? null : super.getObjectDefaultValue(elementName);
    }
}
