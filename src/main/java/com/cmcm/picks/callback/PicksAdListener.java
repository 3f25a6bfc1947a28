/*
 * Receives ad load outcomes: an error message, the loaded view, a click, and the end of display.
 */
package com.cmcm.picks.callback;

import android.view.View;

public interface PicksAdListener{
    public void onFailed(String error);
    public void onLoaded(View targetView);
    public void onClicked();
    public void onShowedFinish();
}
