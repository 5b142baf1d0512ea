/*
 * Holds the string values of the PhotometricInterpretation tag used by the codec. These are the
 * standard monochrome, palette and YBR forms, the optional colour spaces, and two values,
 * MONOCHROME and MIXED, that the code defines for itself.
 */
package fr.zentelor.imageio.dicom;

/** Class used to store String constants. */
interface Constants {
    /** PhotometricInterpretation Tag values */
    static final String MONOCHROME2                ="MONOCHROME2";
    static final String MONOCHROME1                ="MONOCHROME1";
    /**
     * This value contains a space rather than an underscore, unlike the YBR names.
     */
    static final String PALETTE_COLOR              ="PALETTE COLOR";
    static final String YBR_FULL                   ="YBR_FULL";
    static final String YBR_FULL_422               ="YBR_FULL_422";
    static final String YBR_PARTIAL_422            ="YBR_PARTIAL_422";
    static final String YBR_ICT                    ="YBR_ICT";
    static final String YBR_RCT                    ="YBR_RCT";

    // optional PhotometricInterpretations
    static final String RGB                        ="RGB";
    static final String HSV                        ="HSV";
    static final String CMYK                       ="CMYK";
    static final String ARGB                       ="ARGB";
    static final String COLOR                      ="COLOR";

    // self defined PI
    static final String MONOCHROME                 ="MONOCHROME";
    static final String MIXED                      ="MIXED";
}
