/*
 * Collects warnings as summary and detail pairs in arrival order; hasSome tells whether any exist,
 * and dump replays them to a listener in that same order without removing them.
 */
package fr.zentelor.imageio.dicom;

import java.util.ArrayList;

/**
 * Represent aggregated warnings.
 */
final class Warnings {
	private static class Warning {
		String summary, detail;

		Warning(String summary, String detail) {
			this.summary = summary;
			this.detail = detail;
		}
	}

	private final ArrayList warnings = new ArrayList();

	void add(String summary, String detail) {
		warnings.add(new Warning(summary, detail));
	}

	boolean hasSome() {
		return (warnings.size() != 0);
	}

	void dump(DicomWarningListener wl) {
		for (int i = 0; i < warnings.size(); i++) {
			Warning w = (Warning) warnings.get(i);
			wl.warning(w.summary, w.detail);
		}
	}
}
