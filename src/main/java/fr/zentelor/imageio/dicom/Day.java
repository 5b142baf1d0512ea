package fr.zentelor.imageio.dicom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A DA value: a date without a time of day. */
public class Day extends Date {
    public Day(Date d) {
        super(d.getTime());
    }

    public String toString() {
        // Formatted in the default time zone, which decides the day shown.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(this);
    }
}
