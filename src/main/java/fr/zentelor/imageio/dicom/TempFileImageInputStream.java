/*
 * An image input stream over a temporary file that deletes the file once the stream object is
 * finalized.
 */
package fr.zentelor.imageio.dicom;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

final class TempFileImageInputStream extends FileImageInputStream
{
    private File file;

    TempFileImageInputStream(File file) throws IOException
    {
	super(file);
	this.file = file;
    }

    protected void finalize() throws Throwable
    {
	super.finalize();
	file.delete();
    }
}
