/*
 * Static helpers. Two of them read the sample or color model of an image given either as an
 * IIOImage or as a collection of them. genericStatus turns a DICOM status code in a response
 * command into a DicomException or a warning.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;
import java.util.Collection;

import javax.imageio.IIOImage;

abstract class Util
{
    static int getNumBands(Object o)
    {
	return getSampleModel(o).getNumBands();
    }

    /**
     * For a collection only the first element is looked at, and an empty one makes
     * iterator().next() throw NoSuchElementException. Any other argument that is not an IIOImage
     * fails the cast.
     */
    static SampleModel getSampleModel(Object o)
    {
	if (o instanceof Collection)
	    return getSampleModel(((Collection) o).iterator().next());
	IIOImage image = (IIOImage) o;
	// A raster-backed image has no rendered image, so the raster's own sample model is used.
	return image.hasRaster() ?
	    image.getRaster().getSampleModel() : 
	    image.getRenderedImage().getSampleModel();
    }

    static ColorModel getColorModel(Object o)
    {
	if (o instanceof Collection)
	    return getColorModel(((Collection) o).iterator().next());
	IIOImage image = (IIOImage) o;
	// Returns null for a raster-backed image, since a Raster carries no color model.
	return image.hasRaster() ?
	    null : image.getRenderedImage().getColorModel();
    }

    /**
     * Every status either throws or, for 0x0107 and 0x0116 only, returns after an optional
     * warning. A status of 0 is not treated as success here and falls to the default case, so
     * callers handle success first, as StorageSCU.processRsp does.
     */
    static void genericStatus(DataSet cmd, DicomWarningListener wl)
	throws DicomException
    {
	int status = cmd.findInt(0x0900/*Tag.STATUS*/);
	String message = cmd.findString(0x0902/*Tag.ERROR_COMMENT*/);
	if (message == null) message = "No additionnal message";

	// These descriptions fall back to "not specified" text when the element is absent.
	String sop_instance = cmd.findString(0x1000/*Tag.AFFECTED_SOP_INSTANCE_UID*/),
	    instance = ((sop_instance == null) ? "SOP instance not specified" :
			("SOP instance " + sop_instance));
	String sop_class = cmd.findString(0x0002/*Tag.AFFECTED_SOP_CLASS_UID*/),
	    clazz = ((sop_class == null) ? "SOP class not specified" :
		     ("SOP class " + sop_class));

	String attr = "Attribute list: " + Tag.tagListToString
	    (cmd.find(0x1005/*Tag.ATTRIBUTE_LIST*/));

	switch (status) {
	case 0x0105/*NO_SUCH_ATTRIBUTE*/:
	    throw new DicomException
		("ServiceError", "No such attribute (" + attr + ')');
	case 0x0106/*INVALID_ATTRIBUTE_VALUE*/:
	    throw new DicomException
		("ServiceError", "Invalid attribute value");
	case 0x0107/*ATTRIBUTE_LIST_ERROR*/:
	    // A warning is sent only if a listener is given. With a null wl this status is accepted
	    // silently, and so is 0x0116 below.
	    if (wl != null)
		wl.warning("ServiceWarning", "attribute list error (" +
			   attr + ')');
	    return;
	case 0x0110/*PROCESSING_FAILURE*/:
	    // An error code is appended only when present, giving for example ", error code 5)".
	    Object errno = cmd.findValue
		(0x0903/*Tag.OFFENDING_ELEMENT*/, Object.class);
	    throw new DicomException
		("ServiceError", "Processing failure (" + 
		 message + ", " + instance + ", " + clazz +
		 (errno == null ?
		  ")" : (", error code " + errno + ')')));
	case 0x0111/*DUPLICATE_SOP_INSTANCE*/:
	    throw new DicomException("ServiceError", "Duplicate SOP instance (" +
				     instance + ')');
	case 0x0112/*NO_SUCH_OBJECT_INSTANCE*/:
	    throw new DicomException
		("ServiceError", "No such object instance (" + clazz + ')');
	case 0x0113/*NO_SUCH_EVENT_TYPE*/:
	    throw new DicomException
		("ServiceError", "No such event type (" + sop_class + ')');
	case 0x0114/*NO_SUCH_ARGUMENT*/:
	    throw new DicomException
		("ServiceError", "No such argument (" + sop_class + ')');
	case 0x0115/*INVALID_ARGUMENT_VALUE*/:
	    throw new DicomException
		("ServiceError", "Invalid argument value (" +
		 clazz + ", " + sop_class + ')');
	case 0x0116/*ATTRIBUTE_VALUE_OUT_OF_RANGE*/:
	    if (wl != null)
		wl.warning("ServiceWarning",
			   "attribute value out of range");
	    return;
	case 0x0117/*INVALID_OBJECT_INSTANCE*/:
	    throw new DicomException
		("ServiceError", "Invalid object instance (" + clazz + ')');
	case 0x0118/*NO_SUCH_SOP_CLASS*/:
	    throw new DicomException("ServiceError", "No such SOP class (" +
				     sop_class + ')');
	case 0x0119/*CLASS_INSTANCE_CONFLICT*/:
	    // For this status the requested class and instance replace the affected ones, and the
	    // detail is added only when both are present.
	    sop_class = cmd.findString(0x0003/*Tag.REQUESTED_SOP_CLASS_UID*/);
	    sop_instance = cmd.findString(0x1001/*Tag.REQUESTED_SOP_INSTANCE_UID*/);
	    throw new DicomException
		("ServiceError", "Class-instance conflict" +
		 ((sop_class != null && sop_instance != null) ?
		  (" (" + sop_instance + " not an instance of " +
		   sop_class + ')') : ""));
	case 0x0120/*MISSING_ATTRIBUTE*/:
	    throw new DicomException
		("ServiceError", "Missing attribute (" + attr + ')');
	case 0x0121/*MISSING_ATTRIBUTE_VALUE*/:
	    throw new DicomException("ServiceError", "Missing attribute value");
	case 0x0122/*SOP_CLASS_NOT_SUPPORTED*/:
	    throw new DicomException
		("ServiceRefused", "SOP class not supported (" +
		 message + ')');
	case 0x0123/*NO_SUCH_ACTION_TYPE*/:
	    throw new DicomException("ServiceError", "No such action type (" +
				     sop_class + ')');
	case 0x0210/*DUPLICATE_INVOCATION*/:
	    throw new DicomException("ServiceError", "Duplicate invocation");
	case 0x0211/*UNRECOGNIZED_OPERATION*/:
	    throw new DicomException("ServiceError", "Unrecognized operation");
	case 0x0212/*MISTYPED_ARGUMENT*/:
	    throw new DicomException("ServiceError", "Mistyped argument");
	case 0x0213/*RESOURCE_LIMITATION*/:
	    throw new DicomException
		("ServiceError", "Resource limitation");
	case 0xfe00/*CANCEL*/:
	    throw new DicomException("ServiceError", "Canceled");
	// Unknown codes are shown in hex without a prefix: for example 0xd000 gives "Unknown status
	// code d000".
	default:
	    throw new DicomException
		("ServiceError", "Unknown status code " + 
		 Integer.toHexString(status));
	}
    }
}
