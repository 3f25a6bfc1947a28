/*
 * Banner adapter holding an ad view; onDestroy only drops the view reference, with no further
 * cleanup.
 */
package com.misavo.ssp.internal.adapters;

import android.view.View;

/**
 * Banner adapter holding an ad view
 */
public class ViewBannerAdapter extends BannerAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = ViewBannerAdapter.class.getSimpleName();
    private View adView;

    @Override
    public void onDestroy() {
        adView = null;
    }
}
