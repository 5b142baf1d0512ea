package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;
import java.lang.reflect.Array;

/**
 * A VOI color model that lookups up pixel values in the provided lut.
 */
public final class VOILUTColorModel extends VOIColorModel {
	/**
	 * last is the highest valid LUT index; lookups clamp pixel offsets into 0..last.
	 */
	private final int first, last;
	private volatile float[] flut;
	private volatile byte[] blut;
	private final Object lut; // byte or short lut

	public VOILUTColorModel(int bits, int transferType, int first, Object lut, ColorSpace cs) {
		super(transferType, bits, 8, cs);
		this.lut = lut;
		this.first = first;
		last = Array.getLength(lut) - 1;
	}

	/** Pixel value mapped by the first LUT entry */
	public int getFirst() {
		return first;
	}

	/** Convenience method */
	public Object getLUT() {
		return lut;
	}

	/**
	 * Built lazily on first use; synchronized with the null check so only one table is built, and
	 * published once filled. Byte entries map 0..255 onto the color space range, e.g. range 0..1
	 * gives entry 255 -> 1.0.
	 */
	private synchronized void make_flut() {
		if (flut != null)
			return;
		float mincs = this.getColorSpace().getMinValue(0);
		float maxcs = this.getColorSpace().getMaxValue(0);
		// Instead of having to recompute that constantly, compute it
		// once.
		if (lut instanceof byte[]) {
			double scale = (maxcs - mincs) / 255;
			blut = (byte[]) lut;
			float[] flut = new float[blut.length];
			for (int i = 0; i < blut.length; i++) {
				flut[i] = (float) (mincs + (blut[i] & 0xFF) * scale);
				// Clamp so float rounding never exceeds the color space maximum.
				if (flut[i] > maxcs)
					flut[i] = maxcs;
			}
			this.flut = flut;
		} else {
			double scale = (maxcs - mincs) / 65535.0F;
			short[] lut = (short[]) this.lut;
			float[] flut = new float[lut.length];
			for (int i = 0; i < lut.length; i++) {
				flut[i] = (float) (mincs + (lut[i] & 0xFFFF) * scale);
				if (flut[i] > maxcs)
					flut[i] = maxcs;
			}
			this.flut = flut;
		}
	}

	/**
	 * Short LUT entries keep only their high byte, e.g. 0xABCD becomes 0xAB.
	 */
	private synchronized void make_blut() {
		if (blut != null)
			return;
		if (lut instanceof byte[]) {
			blut = (byte[]) lut;
		} else {
			short[] lut = (short[]) this.lut;
			byte[] blut = new byte[lut.length];
			for (int i = 0; i < lut.length; i++)
				blut[i] = (byte) (lut[i] >> 8);
			this.blut = blut;
		}
	}

	@Override
	int getComp(int p) {
		if (blut == null) make_blut();
		// Pixel value first maps to index 0; values below first or past the end clamp to the end
		// entries.
		int l = p - first;
		if (l < 0)
			l = 0;
		if (l > last)
			l = last;
		// Masked so that entries of 128 and above stay positive.
		return blut[l] & 0xFF;
	}

	@Override
	int get255(int ev) {
		return getComp(ev);
	}

	@Override
	float getNorm(int ev) {
		if (flut == null) make_flut();
		int l = ev - first;
		if (l < 0)
			l = 0;
		if (l > last)
			l = last;
		return flut[l];
	}

	/* getDataElement, from cs-normalized float value to data-element pixel value */
	@Override
	int getDataElement(float nrm) {
		// The LUT is not inverted; always answers the last LUT index.
		return last;
	}
}
