package com.misavo.ssp.internal.adapters;

/**
 * Defines InstreamAdAdapter features
 *
 */
public enum AdapterFeature {
    /**
     * Reported per adapter through InstreamAdAdapter.supportsFeature.
     */
    COUNTDOWN,
    CLICK_BTN;
}
