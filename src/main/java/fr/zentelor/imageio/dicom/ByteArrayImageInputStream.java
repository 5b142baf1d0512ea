package fr.zentelor.imageio.dicom;

import javax.imageio.stream.ImageInputStreamImpl;

final class ByteArrayImageInputStream extends ImageInputStreamImpl {
  final byte[] buf;
  int pos;

  ByteArrayImageInputStream(byte[] buf) {
    this.buf = buf;
  }

  public int read(byte[] b, int off, int len) {
    if (pos >= buf.length) {
      return -1;
    } else if (pos + len > buf.length) {
      len = buf.length - pos;
    }
    System.arraycopy(buf, pos, b, off, len);
    pos += len;
    return len;
  }

  public int read() {
    if (pos >= buf.length) {
      return -1;
    }
    return buf[pos++] & 0xff;
  }
}
