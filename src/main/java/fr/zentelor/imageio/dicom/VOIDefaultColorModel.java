package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;

/**
 * A VOI color model mapping the whole sample range of the stored bits straight onto 0..255: the
 * linear window whose lowest and highest values are those of the sample range.
 */
final class VOIDefaultColorModel extends VOIColorModel {
	/**
	 * The window that does the work. Every conversion below goes to it unchanged.
	 */
	private final VOIWindowColorModel window;

	VOIDefaultColorModel(int dataType, int bits, ColorSpace cs) {
		super(dataType, bits, 8, cs);
		// Center (min + max + 1) / 2 and width max - min + 1 make the window's ends fall on the
		// sample ends. For a range 0..4095 that is center 2048 and width 4096, so 0 gives the
		// lowest output and 4095 the highest. The 2f and the float cast keep the half and avoid
		// int arithmetic.
		window = new VOIWindowColorModel(dataType, bits, (sample_min + sample_max + 1) / 2f,
						 (float) sample_max - sample_min + 1, cs);
	}

	int getComp(int p) {
		return window.getComp(p);
	}

	int get255(int p) {
		return window.get255(p);
	}

	float getNorm(int p) {
		return window.getNorm(p);
	}

	/* getDataElement, from cs-normalized float value to data-element pixel value */
	int getDataElement(float nrm) {
		return window.getDataElement(nrm);
	}
}
