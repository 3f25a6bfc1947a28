package com.misavo.ssp.internal.adapters;

import com.misavo.ssp.internal.mraid.MraidView;

/**
 * Banner adapter for Mraid HTML content
 */
public class MraidBannerAdapter extends BannerAdapter {
    
    private MraidView mraidView;
    
    public MraidBannerAdapter() {}
    
    /**
     * Try to kill Mraid view
     */
    public void releaseView() {
    	// The field is nulled after destroy, so repeated calls do nothing.
    	if (mraidView != null) {
    		mraidView.destroy();
    	}
    	mraidView = null;
    }

    @Override
    public void onDestroy() {
        releaseView();
    }
}
