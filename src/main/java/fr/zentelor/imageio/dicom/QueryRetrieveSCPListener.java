/*
 * Answers QueryRetrieveSCP's syntax checks and takes its incoming query and retrieve operations.
 */
package fr.zentelor.imageio.dicom;

public interface QueryRetrieveSCPListener {
	boolean supportsSyntax(String uid);
	void queryReceived(QueryRetrieveSCP.Operation op);
	void retrieveReceived(QueryRetrieveSCP.Operation op);
}
