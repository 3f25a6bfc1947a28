/*
 * Fake advert for exercising the AdvertView flow. It shows a white frame with a centered blue box
 * and a "TEST AD" label, sized to a fixed format picked by getFullType, or filling the parent when
 * type is 0. Interstitials get a close button. load waits one second and then reports success or
 * failure through the base class. The outcome follows a fixed rotation in a static counter, so
 * failure paths recur predictably.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;

public class TestAdvertView extends AdvertView {
    public TestAdvertView(Activity activity, int type) {
        super(activity, 99, "Test", type);
        int width, height;
        // Type 0 fills the parent; any other type takes its pixel size from the getFullType switch
        // below.
        if (type != 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            switch (getFullType()) {
                case 1:
                    // Sizes are in dp converted to pixels; at density 2.0, case 1 gives a 640x100
                    // box.
                    width = (int) (320 * metrics.density);
                    height = (int) (50 * metrics.density);
                    break;
                case 2:
                    width = (int) (300 * metrics.density);
                    height = (int) (250 * metrics.density);
                    break;
                case 3:
                    width = (int) (468 * metrics.density);
                    height = (int) (60 * metrics.density);
                    break;
                case 4:
                    width = (int) (728 * metrics.density);
                    height = (int) (90 * metrics.density);
                    break;
                default:
                    // An unknown format gets a zero-size blue box, so only the label remains
                    // visible.
                    width = 0;
                    height = 0;
                    break;
            }
        }
        else {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        
        ViewGroup layout = (ViewGroup) createView(getContext(), width, height);
        // The close button is added after the content, so the FrameLayout draws it on top.
        if (isInterstitial()) {
            View close = createCloseButton(getContext());
            layout.addView(close);
        }
        m_adview = layout;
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
        // The outcome is posted through the view's message queue and arrives about one second
        // after load is called.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Simulate 25% error rate
                if ((++m_rnd % 4) != 0) {
                    notifySuccess();
                    if(isInterstitial()) {
                    	// An interstitial is reported as shown right after success, because the
                    	// fake has nothing more to display.
                    	notifyInterstitialShown();	
                    }
                }
                else {
                    notifyFailure();
                }
            }
        }, 1000);
    }

    // ======================================== PRIVATE ========================================

    /*package*/ static View createView(Context context, int width, int height) {
        // Package-private so that TestAffiliationView can reuse the same placeholder.
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        
        View img = new View(context);
        // width and height are either pixel sizes or MATCH_PARENT; the box is centered in the
        // white frame.
        img.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        img.setBackgroundColor(Color.BLUE);
    
        TextView text = new TextView(context);
        text.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setText("TEST AD");
        
        layout.addView(img);
        layout.addView(text);
        return layout;
    }
    
    private View createCloseButton(Context context) {
        ImageView close = new ImageView(context);
        close.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        close.setImageResource(R.drawable.closebox);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only reports the interstitial as hidden; it removes no view itself.
                notifyInterstitialHidden();
            }
        });
        return close;
    }

    // ======================================== MEMBERS ========================================

    private View m_adview;
    
    /**
     * Static so the success and failure rotation spans every TestAdvertView instance.
     */
    private static int m_rnd = 0;
}
