/*
 * Network identifiers for choosing adapters; fromString upper-cases the input under the US locale
 * and returns UNKNOWN for null or any name with no matching constant.
 */
package com.misavo.ssp.internal.adapters;

import java.util.Locale;

public enum AdNetwork {
    UNKNOWN,
    LR,
    AN,
    HTML,
    ADCO,
    GIMA,
    ADMO,
    MPUB,
    FLR,
    INMB,
    VIDEO_INTERSTITIAL;

    public static AdNetwork fromString(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        try {
            return AdNetwork.valueOf(AdNetwork.class, value.toUpperCase(Locale.US));
        } catch (Exception e) {}
        return UNKNOWN;
    }
}
