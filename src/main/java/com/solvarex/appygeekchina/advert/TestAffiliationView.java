/*
 * Fake affiliation view. It reuses TestAdvertView's placeholder at full width and 200 dp high and
 * reports success at once whenever it is loaded, with no delay and no failure case.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class TestAffiliationView extends AffiliationView {
    public TestAffiliationView(Context context) {
        super(context, 99, "Test");
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // 200 dp converted to pixels; at density 3.0 this is 600.
        int height = (int) (200 * metrics.density);
        
        m_adview = TestAdvertView.createView(context, width, height);
    }

    // ======================================== STATIC METHODS ========================================
	
    public static void getDefaultParams(String[] params, int type) {
        // Nothing
    }
    
    // ======================================== ACCESS ========================================
    
    @Override
    protected View getView() {
        return m_adview;
    }

    // ======================================== ACTIONS ========================================
    
    @Override
    protected void load(String publisherId, String placementId) {
        // Success is reported synchronously inside load, and both ids are ignored.
        notifySuccess();
    }

    // ======================================== MEMBERS ========================================

    private View m_adview;
}
