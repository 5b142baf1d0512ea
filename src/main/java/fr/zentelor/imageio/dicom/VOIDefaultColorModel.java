package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;

/**
 * A VOI color model mapping the whole sample range of the stored bits straight onto 0..255.
 */
final class VOIDefaultColorModel extends VOIColorModel {
	private final float mincs, maxcs;

	VOIDefaultColorModel(int dataType, int bits, ColorSpace cs) {
		super(dataType, bits, 8, cs);
		mincs = cs.getMinValue(0);
		maxcs = cs.getMaxValue(0);
	}

	/** Position of p in the sample range, clamped to 0..1. */
	private double fraction(int p) {
		double f = (double) (p - sample_min) / (sample_max - sample_min);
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
		double f = (nrm - mincs) / (maxcs - mincs);
		f = f < 0 ? 0 : f > 1 ? 1 : f;
		return sample_min + (int) Math.round(f * (sample_max - sample_min));
	}
}
