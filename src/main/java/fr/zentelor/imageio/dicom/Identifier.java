package fr.zentelor.imageio.dicom;

/**
 * The keys of a query or retrieve, in one of the three information models: 0 patient root, 1
 * study root, 2 patient/study only.
 */
public class Identifier {
    /**
     * Each of these arrays is indexed by model, so FIND_UID[1] is the study root find.
     */
    public static final String[] FIND_UID = {
        "1.2.840.10008.5.1.4.1.2.1.1", "1.2.840.10008.5.1.4.1.2.2.1", "1.2.840.10008.5.1.4.1.2.3.1"
    };
    public static final String[] GET_UID = {
        "1.2.840.10008.5.1.4.1.2.1.3", "1.2.840.10008.5.1.4.1.2.2.3", "1.2.840.10008.5.1.4.1.2.3.3"
    };
    public static final String[] MOVE_UID = {
        "1.2.840.10008.5.1.4.1.2.1.2", "1.2.840.10008.5.1.4.1.2.2.2", "1.2.840.10008.5.1.4.1.2.3.2"
    };

    /**
     * 0, 1 or 2, as the class comment lists. It is not checked here.
     */
    public final int model;
    public final DataSet ds;

    public Identifier(int model, DataSet ds) {
        this.model = model;
        this.ds = ds;
    }

    public int getModel() {
        return model;
    }
}
