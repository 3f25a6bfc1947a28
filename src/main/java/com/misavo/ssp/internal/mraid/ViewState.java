/*
 * MRAID view states; toString gives the lowercase label that MraidView sends to the page, not the
 * enum constant's name.
 */
package com.misavo.ssp.internal.mraid;

public enum ViewState {
    LOADING("loading"), DEFAULT("default"), HIDDEN("hidden"), RESIZED("resized"), EXPANDED("expanded");

    private String label;

    private  ViewState(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
