/*
 * Fills an advert slot that never shows anything: it has no view, sets no default parameters, and
 * every load ends in a failure.
 */
package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;
import android.view.View;

public class FakeAdvertView extends AdvertView {

    public FakeAdvertView(Activity _activity, int _type) {
        super(_activity, -1, "Unknown", _type);
    }// end Constructor

    public static void getDefaultParams(String[] _params, int _type) {
    }// end getDefaultParams

    protected View getView() {
        return null;
    }// end getView

    protected void load(String _placementId, String _tag) {
        // Failure is posted 100 ms later instead of being called inside load, so callers receive
        // it asynchronously.
        postDelayed(new Runnable() {
            public void run() {
                notifyFailure();
            }// end run
        }, 100);
    }// end load

}// end FakeAdvertView
