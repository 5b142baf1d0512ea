/*
 * Joins the payloads of the items that follow in the source into one logical stream, without their
 * headers. Items are found lazily: addFragment parses the next header at the source's current
 * position and records the fragment's logical and source offsets, which read and seek then use to
 * map positions. These methods share streamPos, current_fragment and current_fragment_end, and
 * expect the source to sit at the byte matching streamPos.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

/**
 * Presents the fragments of an encapsulated pixel data sequence as one
 * contiguous stream.
 */
class FragmentConcatenerImageInputStream extends ImageInputStreamImpl {
	private final ArrayList fragments = new ArrayList();
	private final ImageInputStream source;

	private int current_fragment;
	/**
	 * Logical end (exclusive) of the current fragment; 0 means nothing has been scanned yet, which
	 * seek tests.
	 */
	private long current_fragment_end = 0;

	private final class Fragment {
		long this_offset;
		long source_offset;
		long length;
	}

	FragmentConcatenerImageInputStream(ImageInputStream is) {
		source = is;
	}

	/**
	 * Returns true when the delimiter is met; otherwise it records the next non-empty fragment and
	 * makes it current. Zero-length items are skipped, so no recorded fragment is empty, and any
	 * other tag throws DicomException.
	 */
	private boolean addFragment() throws IOException {
		Fragment f = new Fragment();
		for(;;) {
			int tag = Tag.create(source.readUnsignedShort(),source.readUnsignedShort());
			if (tag == 0xFFFEE0DD) { // sequence delimitation item
				current_fragment = -1;
				return true;
			} else if (tag != 0xFFFEE000) { // item
				throw new DicomException("ProtocoleViolation","Item expected");
			}
			f.length = ((long) source.readInt() & 0xffffffffL); // unsigned 32-bit length
			if (f.length != 0) break;
		}
		f.source_offset = source.getStreamPosition();
		// streamPos is where the previous fragment ended, so logical offsets stay contiguous.
		f.this_offset = streamPos;
		current_fragment = fragments.size();
		fragments.add(f);
		current_fragment_end = streamPos + f.length;

		return false;
	}
	/** @see javax.imageio.stream.ImageInputStream#read(byte[], int, int) */
	public int read(byte[] buf, int off, int len) throws IOException {
		if (current_fragment == -1) { // end of sequence
			return -1;
		}

		// Example: with fragments of 100 and 50 bytes, the first is exhausted at position 100. The
		// source then jumps to the second's payload, or a new header is parsed if none is known
		// yet.
		if(streamPos == current_fragment_end) { // try to read from a new
                                                        // fragment
			if (current_fragment < fragments.size() - 1) {
				current_fragment
					++;
				Fragment f = (Fragment) fragments
					.get(current_fragment);
				source.seek(f.source_offset);
				current_fragment_end = streamPos + f.length;
			} else { // we must scan the source for a new fragment
				if (this.addFragment()) return -1;
			}
		}

		// A read never crosses a fragment: at position 90, a request for 20 bytes returns 10.
		if (streamPos + len > current_fragment_end) {
			len = (int) (current_fragment_end - streamPos);
		}
		source.readFully(buf, off, len);
		streamPos += len;

		return len;
	}

	/** @see javax.imageio.stream.ImageInputStream#read() */
	private final byte[] one_byte_buf = new byte[1];
	public int read() throws IOException {
		int ret = this.read(one_byte_buf,0,1);
		return (ret < 0) ? ret : (one_byte_buf[0] & 0xff);
	}

	/** @see javax.imageio.stream.ImageInputStreamImpl#seek(long) */
	public void seek(long position) throws IOException {
		if (position < 0) {
			throw new IndexOutOfBoundsException(
				"negative seek position");
		}

		// special case : never did read, is the sequence empty ?
		if (current_fragment_end == 0 && this.addFragment()) {
			streamPos = position;
			current_fragment = -1;
			return;
		}

		Fragment f;
		for (int i = 0; i < fragments.size(); i++) {
			f = (Fragment) fragments.get(i);
			if (position >= f.this_offset
				&& position < f.this_offset + f.length) {
				source.seek(f.source_offset + (position - f.this_offset));
				streamPos = position;
				current_fragment = i;
				current_fragment_end = f.this_offset + f.length;
				return;
			}
		}

		// Positions past the known fragments are reached by scanning headers from the end of the
		// last one. If the delimiter comes first, streamPos stays at the total length.
		do { // read fragment after fragment, until discovering the requested
                // seek position
			f = (Fragment) fragments.get(fragments.size() - 1);
			source.seek(f.source_offset + f.length);
			streamPos = f.this_offset + f.length;

			if (this.addFragment()) {
				current_fragment = -1;
				return;
			}
		} while (position >= current_fragment_end);
		f = (Fragment) fragments.get(fragments.size() - 1);
		source.seek(f.source_offset + (position - f.this_offset));
		streamPos = position;
	}
}
