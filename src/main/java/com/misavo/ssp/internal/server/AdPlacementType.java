/*
 * Maps ad placement labels to constants and back, where toString returns the label. Parsing turns
 * empty text and any unmatched text into UNKNOWN instead of failing.
 */
package com.misavo.ssp.internal.server;

import com.misavo.ssp.internal.util.StringUtils2;

import java.util.Locale;

public enum AdPlacementType {
	UNKNOWN("unknown"),
	INSTREAM("video-in"), 
	BANNER("banner"), 
	INTERSTITIAL("interstitial"), 
	NATIVE("native");

	private String label;

	private AdPlacementType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	public static AdPlacementType fromString(String text) {
		AdPlacementType type = null;

		// Empty text gives UNKNOWN. The label "video-in" in any case gives INSTREAM. Other text is
		// matched against the constant names, so "Banner" gives BANNER.
		if (StringUtils2.isEmpty(text)) {
			type = UNKNOWN;
		} else if (INSTREAM.toString().equalsIgnoreCase(text)) {
			// the label differs from the constant name
			type = INSTREAM;
		} else {
			try {
				// Locale.US keeps the upper-casing independent of the device language. An
				// unmatched name makes valueOf throw, which gives UNKNOWN.
				type = AdPlacementType.valueOf(text.toUpperCase(Locale.US));
			} catch (Exception e) {
				type = UNKNOWN;
			}
		}

		return type;
	}
}
