package fr.zentelor.imageio.dicom;

import java.util.HashMap;

/**
 * The image storage SOP classes of the common modalities.
 */
final class Modality {
    /** Modality code (0008,0060) to its image storage SOP class UID. */
    static final HashMap mod2sop = new HashMap();
    /** Image storage SOP class UID to its modality code. */
    static final HashMap sop2mod = new HashMap();

    /**
     * Without both, only the reverse mapping is stored, so a modality keeps the class from its
     * call with both set.
     */
    private static void put(String modality, String sopClass, boolean both) {
        if (both)
            mod2sop.put(modality, sopClass);
        sop2mod.put(sopClass, modality);
    }

    static {
        put("CR", "1.2.840.10008.5.1.4.1.1.1", true);
        put("DX", "1.2.840.10008.5.1.4.1.1.1.1", true);
        put("MG", "1.2.840.10008.5.1.4.1.1.1.2", true);
        put("IO", "1.2.840.10008.5.1.4.1.1.1.3", true);
        put("CT", "1.2.840.10008.5.1.4.1.1.2", true);
        put("US", "1.2.840.10008.5.1.4.1.1.3.1", false); // multi-frame
        put("MR", "1.2.840.10008.5.1.4.1.1.4", true);
        // US is put twice. mod2sop takes this class, and sop2mod maps both classes to US.
        put("US", "1.2.840.10008.5.1.4.1.1.6.1", true);
        // No OT call sets both, so mod2sop has no OT entry.
        put("OT", "1.2.840.10008.5.1.4.1.1.7", false); // secondary capture
        put("OT", "1.2.840.10008.5.1.4.1.1.7.1", false); // multi-frame secondary captures
        put("OT", "1.2.840.10008.5.1.4.1.1.7.2", false);
        put("OT", "1.2.840.10008.5.1.4.1.1.7.3", false);
        put("OT", "1.2.840.10008.5.1.4.1.1.7.4", false);
        put("XA", "1.2.840.10008.5.1.4.1.1.12.1", true);
        put("RF", "1.2.840.10008.5.1.4.1.1.12.2", true);
        put("NM", "1.2.840.10008.5.1.4.1.1.20", true);
        put("ES", "1.2.840.10008.5.1.4.1.1.77.1.1", true);
        put("XC", "1.2.840.10008.5.1.4.1.1.77.1.4", true);
        put("PT", "1.2.840.10008.5.1.4.1.1.128", true);
        put("RTIMAGE", "1.2.840.10008.5.1.4.1.1.481.1", true);
    }

    private Modality() {
    }
}
