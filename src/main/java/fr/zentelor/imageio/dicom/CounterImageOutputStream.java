/*
 * A write-only image output stream that discards bytes and only counts them, so a dataset can be
 * encoded once just to measure its length; any read throws IOException.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStreamImpl;

/** The Stream that count the number of bytes written.

@see DataSet#getLength
*/

final class CounterImageOutputStream extends ImageOutputStreamImpl{
    int count;

    /**
     * Only the length l is added; neither b nor o is read.
     */
    public void write(byte[] b, int o, int l){count += l;}
    public void write(int v){count++;}

    public int read(byte[] b, int o, int l) throws IOException{
	throw new IOException("Impossible, write-only stream");
    }
    public int read() throws IOException{
	throw new IOException("Impossible, write-only stream");
    }
    
    public int getCounter(){return count;}
}
