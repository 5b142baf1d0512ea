package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;

/**
 * A VOI color model applying a window, as the linear VOI function of PS3.3 C.11.2.1.2 defines
 * it: values up to center - 0.5 - (width - 1) / 2 are the lowest output, values above
 * center - 0.5 + (width - 1) / 2 the highest, and those between are linear.
 */
public final class VOIWindowColorModel extends VOIColorModel {
	private final float center, width;
	private final float mincs, maxcs;

	public VOIWindowColorModel(int dataType, int bits, float center, float width, ColorSpace cs) {
		super(dataType, bits, 8, cs);
		this.center = center;
		this.width = width;
		mincs = cs.getMinValue(0);
		maxcs = cs.getMaxValue(0);
	}

	public float getCenter() {
		return center;
	}

	public float getWidth() {
		return width;
	}

	/** Position of p in the window, 0..1. */
	private double fraction(int p) {
		double c = center - 0.5;
		// A width of 1 or less would divide by zero or a negative number, so it becomes a hard
		// step at center - 0.5.
		if (width <= 1)
			return p <= c ? 0 : 1;
		double f = (p - c) / (width - 1) + 0.5;
		return f < 0 ? 0 : f > 1 ? 1 : f;
	}

	int getComp(int p) {
		return (int) Math.round(fraction(p) * unnorm_max);
	}

	int get255(int p) {
		return getComp(p);
	}

	float getNorm(int p) {
		return (float) (mincs + fraction(p) * (maxcs - mincs));
	}

	/* getDataElement, from cs-normalized float value to data-element pixel value */
	int getDataElement(float nrm) {
		// Inverse of fraction, then rounded and clamped to the sample range. With a width of 1 or
		// less every input gives center - 0.5, rounded.
		double f = (nrm - mincs) / (maxcs - mincs);
		double v = Math.round((f - 0.5) * (width - 1) + center - 0.5);
		return (int) (v < sample_min ? sample_min : v > sample_max ? sample_max : v);
	}
}
