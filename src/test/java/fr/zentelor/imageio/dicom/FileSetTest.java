/*
 * Opens a DICOMDIR from the samples as a FileSet and walks its record tree down from the root
 * directory: one patient, one study, two series with two and one image records, files IMG0 to IMG2
 * and SOP instances 1.2.3.9.0 to 1.2.3.9.2. A plain image file given in place of a DICOMDIR must
 * throw a DicomException.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

/** Job 14: a DICOMDIR that dcmmkdir made over three files, in two series of one study. */
public class FileSetTest {

    @Test
    public void readsTheRecordsOfADicomdir() throws Exception {
        FileSet fs = new FileSet(Samples.file("dicomdir/DICOMDIR"), null);
        FileSet.Directory patients = fs.getRootDirectory();
        assertEquals(1, patients.getNumRecords());
        FileSet.Record patient = patients.getRecord(0);
        assertEquals("PATIENT", patient.getType());
        assertEquals("PID1", patient.getAttributes().findString(0x00100020));
        // Only image records point to a file; the patient gives null, and an image has no
        // lower-level directory.
        assertNull(patient.getFile());
        FileSet.Record study = patient.getLowerLevelDirectory().getRecord(0);
        assertEquals("STUDY", study.getType());
        FileSet.Directory series = study.getLowerLevelDirectory();
        assertEquals(2, series.getNumRecords());
        int[] images = { 2, 1 };
        int n = 0;
        for (int s = 0; s < 2; s++) {
            assertEquals("SERIES", series.getRecord(s).getType());
            FileSet.Directory dir = series.getRecord(s).getLowerLevelDirectory();
            assertEquals(images[s], dir.getNumRecords());
            for (int i = 0; i < dir.getNumRecords(); i++, n++) {
                FileSet.Record image = dir.getRecord(i);
                assertEquals("IMAGE", image.getType());
                // n counts images across both series, so the second series' single image is IMG2,
                // given as a relative File.
                assertEquals(new File("IMG" + n), image.getFile());
                assertEquals("1.2.3.9." + n, image.getSOPInstance());
                assertNull(image.getLowerLevelDirectory());
            }
        }
    }

    @Test
    public void refusesAFileThatIsNoDicomdir() throws Exception {
        try {
            new FileSet(Samples.file("dicomdir/IMG0"), null);
            fail();
        } catch (DicomException e) {
        }
    }
}
