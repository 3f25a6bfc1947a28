/*
 * Defines the base for splash-ad adapters. A caller runs init with a context and a non-empty post
 * id, and a subclass then implements loadSplashAd to fill a container and report through
 * OnSplashAdapterResultListener, tagging each callback with a source string. The lifecycle hooks
 * and the typed report methods are empty defaults that subclasses may override.
 */
package com.cmcm.adsdk.splashad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

public abstract class SplashBaseAdapter {
    protected String mParamters;
    protected String mPostId;
    protected Context mContext;
    public static interface OnSplashAdapterResultListener {
        void onAdPresent(String from);

        void onAdDismissed(String from);

        void onAdFailed(String from, String msg);

        void onClicked(String from);
        
    }
    private static final int KEY_LOAD = 1;
    private static final int KEY_LOAD_SUCCESS = 2;
    private static final int KEY_LOAD_FAIL = 3;
    
    public SplashBaseAdapter() {
    }
    
    /**
     * Returns false and leaves every field unchanged when the context is null or postId is null or
     * empty; paramters may be null.
     */
    public boolean init(Context context, String postId, String paramters) {
        if (null != context && !TextUtils.isEmpty(postId)) {
            mContext = context;
            mPostId = postId;
            mParamters = paramters;
            return true;
        }
        return false;
    }

    public void onPause() {
        
    }

    public void onResume() {
        
    }

    public void onStop() {
        
    }

    public void onDestroy() {
        
    }

    protected  abstract void loadSplashAd(Activity activity,OnSplashAdapterResultListener listener, ViewGroup adContainer);
    public abstract String getAdType();

    protected abstract void reportImpression();

    protected abstract void reportClick();
    protected void reportImpression(int type, final String adType) {
    }

    protected void reportClick(int type, final String adType) {
    }
}
