/*
 * Called by MraidView.collapse once the view is back in its default state and orientation.
 */
package com.misavo.ssp.internal.mraid;

public interface CloseCallback {
    public void onClose();
}
