package fr.zentelor.imageio.dicom;

/**
 * The settings of this application as a DICOM network node, kept in one place.
 */
final class Plugin {
    /** The ARTIM timer, in milliseconds. */
    static final int ARTIM = 30000;

    /**
     * The implementation version name next to it must stay within the 16 characters DICOM allows;
     * this one has 13.
     */
    static final String IMPLEMENTATION_CLASS_UID = "2.25.1869495819238818905399020629510916765";
    static final String IMPLEMENTATION_VERSION_NAME = "ZENTELOR_1.07";

    private Plugin() {
    }

    /**
     * This application's AE title, from the system property fr.zentelor.imageio.dicom.aetitle.
     */
    static String getApplicationTitle() {
        // "ZENTELOR" when the property is unset; DICOM limits an AE title to 16 characters, and
        // the value is not checked here.
        return System.getProperty("fr.zentelor.imageio.dicom.aetitle", "ZENTELOR");
    }

    /**
     * Whether the accept thread of a Server is a daemon, from the system property
     * fr.zentelor.imageio.dicom.daemon.
     */
    static boolean serversAreDaemons() {
        // True only when the property is "true", ignoring case; unset or any other value gives
        // false.
        return Boolean.getBoolean("fr.zentelor.imageio.dicom.daemon");
    }
}
