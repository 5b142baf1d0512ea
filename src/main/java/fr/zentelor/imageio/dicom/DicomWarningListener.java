/*
 * Receives non-fatal DICOM warnings as a key and a message.
 */
package fr.zentelor.imageio.dicom;

interface DicomWarningListener {
	public void warning(String key, String message);

	public void warning(int number, String key, String message);
}
