package fr.zentelor.imageio.dicom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A TM value: a time of day. */
public class Time extends Date {
    /**
     * Copies the milliseconds, so later changes to d do not reach this value.
     */
    public Time(Date d) {
        super(d.getTime());
    }

    public String toString() {
        // A new formatter for each call, SimpleDateFormat not being thread-safe; it uses the
        // default time zone.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(this);
    }
}
