/*
 * Serves reads from a fixed byte array through the ImageInputStream API, tracking position in
 * streamPos and returning -1 once it reaches the end.
 */
package fr.zentelor.imageio.dicom;

import javax.imageio.stream.ImageInputStreamImpl;

final class ByteArrayImageInputStream extends ImageInputStreamImpl {
  final byte[] buf;

  ByteArrayImageInputStream(byte[] buf) {
    this.buf = buf;
  }

  public int read(byte[] b, int off, int len) {
    if (streamPos >= buf.length) {
      return -1;
    } else if (streamPos + len > buf.length) {
      // A request past the end is cut to the remaining bytes.
      len = buf.length - (int) streamPos;
    }
    System.arraycopy(buf, (int) streamPos, b, off, len);
    streamPos += len;
    return len;
  }

  public int read() {
    if (streamPos >= buf.length) {
      return -1;
    }
    return buf[(int) streamPos++] & 0xff;
  }
}
