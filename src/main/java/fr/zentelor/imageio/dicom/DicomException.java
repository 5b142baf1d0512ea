package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Hashtable;

/**
 * An error in a DICOM stream or exchange. The key names the kind of error and localize() turns
 * it into a readable text; the message carries both.
 */
public class DicomException extends IOException {

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final Hashtable texts = new Hashtable();
    static {
        texts.put("ProtocoleViolation", "DICOM protocol violation");
        texts.put("Unsupported", "Unsupported DICOM feature");
        texts.put("ServiceError", "DICOM service error");
        texts.put("ServiceRefused", "DICOM service refused");
        texts.put("ServiceWarning", "DICOM service warning");
        texts.put("ApplicationError", "Application error");
        texts.put("EnvironmentError", "Environment error");
        texts.put("AssociationRejection", "Association rejected");
        texts.put("IOException", "Input/output error");
    }

    public DicomException(String key, String message) {
        // Key "Unsupported" with message "Transfer syntax x" gives "Unsupported DICOM feature:
        // Transfer syntax x".
        super(localize(key) + ": " + message);
    }

    /**
     * The readable text of a key; an unknown key is returned as it is.
     */
    public static String localize(String key) {
        // Hashtable rejects a null key with a NullPointerException.
        String s = (String)texts.get(key);
        return s == null ? key : s;
    }
}
