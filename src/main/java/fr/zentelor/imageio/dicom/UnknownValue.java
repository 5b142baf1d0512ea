package fr.zentelor.imageio.dicom;

/** The value kept for an element whose VR is unknown: it was skipped, not read. */
final class UnknownValue {
    /**
     * One shared instance, and the private constructor keeps it the only one, so a value can be
     * checked with ==.
     */
    static final UnknownValue instance = new UnknownValue();

    private UnknownValue() {
    }

    public String toString() {
        return "<unknown>";
    }
}
