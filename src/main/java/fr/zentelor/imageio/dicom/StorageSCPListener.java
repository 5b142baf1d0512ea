/*
 * Callback that receives each object a StorageSCP gets, used instead of its queue.
 */
package fr.zentelor.imageio.dicom;

public interface StorageSCPListener
{
    public void objectReceived(ReceivedObject ro);
}
