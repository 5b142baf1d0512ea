/*
 * Callback receiving each Exception reported through exceptionOccured.
 */
package fr.zentelor.imageio.dicom;

public interface ExceptionListener {

    public void exceptionOccured(Exception e);
}
