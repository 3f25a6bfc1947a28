/*
 * Draws the player controls laid over a linear in-stream ad: a top bar holding a countdown text
 * and a clickthrough button, plus a skip button. The constructor builds every view hidden. A
 * caller then passes the adapter and ad position, the click URL and listener, and calls show,
 * which picks the parts to display from the adapter's features and the configuration's messages.
 * show starts a ticker that reruns every 250 ms, reads remaining times from the adapter and posts
 * text changes to a shared handler. reset hides everything and clears the per-ad state so the view
 * can serve the next ad.
 */
package com.misavo.ssp.internal.adapters.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misavo.ssp.internal.adapters.AdapterFeature;
import com.misavo.ssp.internal.adapters.InstreamAdAdapter;
import com.misavo.ssp.internal.dev.Debug;
import com.misavo.ssp.internal.dto.AdapterConfiguration;
import com.misavo.ssp.internal.util.StringUtils2;

public class SkinView extends RelativeLayout {
    
    /**
     * Receives the creative's click URL when the user taps the clickthrough button; it is set
     * through setClickThrough and cleared by reset.
     */
    public interface ClickListener { 
       public void onClickThrough(String targetUrl); 
    }
    
    /**
     * Shared by every instance; all text changes made from the ticker go through it. A no-argument
     * Handler binds to the Looper of the thread that first loads this class.
     */
    private static Handler uiHandler = new Handler();
    
    /**
     * Position of the current ad within its group and the group size, filled into the {ADINDEX}
     * and {ADSTOTAL} placeholders; the index message is shown only when adCount is above 1.
     */
    private int adIndex = 0;
    private int adCount = 0;
    /**
     * Last whole-second value written to the countdown text, so the text is rebuilt once per
     * second rather than on every 250 ms tick.
     */
    private int lastCountdownSeconds = 0;
    
    private RelativeLayout topBar;
    
    private RoundedTextView skipButton;
    private TextView countdownText;
    private TextView clickthroughButton;
    /**
     * Background of the clickthrough button, which also draws a thin separator line on its left
     * edge.
     */
    private final ClickthroughDrawable clickthroughBackground = new ClickthroughDrawable();
    private ClickListener clickListener;
    
    /**
     * Both are computed in show from the adapter's features and the configured messages, and they
     * keep the countdown and click button off until then.
     */
    private boolean countdownEnabled = false;
    private boolean clickButtonEnabled = false;
    
    private String clickUrl;
    
    private InstreamAdAdapter adapter;
    
    private AdapterConfiguration configuration;
    
    /**
     * Set on the first tick after the skip delay runs out, so the final skip message is written
     * only once per ad.
     */
    private boolean skippableReached = false;
    private boolean tickerScheduled = false;
    
    /**
     * Formats seconds as minutes and zero-padded seconds, e.g. 75 gives 1 and 15, so "1:15", and
     * 65 gives "1:05".
     */
    private String formatTime(int seconds){
        int min = seconds / 60;
        int sec = seconds % 60;
        return min + ":" + (sec > 9 ? sec : "0" + sec);
    }
    
    /**
     * Runs on the view's message queue and reposts itself every 250 ms only while an adapter is
     * attached and either a countdown is enabled or the ad is skippable, so clearing the adapter
     * in reset also ends the loop. Because it checks the adapter first, updateSkipState can rely
     * on it being non-null.
     */
    private final Runnable ticker = new Runnable() 
    {
        public void run() { 
            if(adapter != null && (countdownEnabled || adapter.isAdSkippable())){
                SkinView.this.postDelayed(SkinView.this.ticker, 250);
                updateCountdown();
                updateSkipState();
            }
        }
    };
    
    /**
     * Draws the normal color fill, then a 1-pixel-wide vertical line down the left edge, as tall
     * as the clickthrough button, once that button has been laid out with a non-zero height.
     */
    private final class ClickthroughDrawable extends ColorDrawable {
        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            float h = clickthroughButton != null ? clickthroughButton.getHeight() : 0;
            if(h > 0){
                Paint p = new Paint();
                p.setColor(0x99666666);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, 1, h, p);
            }
        }
    }
    
    /**
     * The configuration must not be null: buildLayout keeps it and reads the skip layout values
     * from it at once.
     */
    public SkinView(Context context, AdapterConfiguration configuration) {
        super(context);
        buildLayout(configuration);
    }
    
    /**
     * The annotation covers the setBackground call, which exists from API 16; older versions take
     * the branch that uses setBackgroundDrawable.
     */
    @TargetApi(16)
    private void buildLayout(final AdapterConfiguration configuration){
        
        Debug.v("Building UI elements for Linear Skin");
        
        // The whole view stays hidden until show is called.
        setVisibility(View.GONE);
        
        this.configuration = configuration;
            
        // create top bar 
        topBar = new RelativeLayout(this.getContext());
        topBar.setBackgroundColor(0x99000000);
        // show makes the bar visible only when a countdown or a click button is enabled.
        topBar.setVisibility(View.GONE);
        LayoutParams topBarLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topBarLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topBarLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.addView(topBar,  topBarLP);
        
        // top bar countdown text
        countdownText = new TextView(this.getContext());
        countdownText.setTextColor(Color.LTGRAY);
        countdownText.setTextSize(14);
        countdownText.setPadding(22, 14, 22, 14);
        countdownText.setText("");
        LayoutParams countdownTextLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countdownTextLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countdownTextLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topBar.addView(countdownText,  countdownTextLP);
        
        // top bar click button
        clickthroughButton = new TextView(this.getContext());
        clickthroughButton.setTextColor(Color.LTGRAY);
        clickthroughButton.setTextSize(14);
        clickthroughButton.setPadding(22, 14, 22, 14);
        clickthroughButton.setText("");
        if(Build.VERSION.SDK_INT < 16){
            clickthroughButton.setBackgroundDrawable(clickthroughBackground);
        } else {
            clickthroughButton.setBackground(clickthroughBackground);
        }
        LayoutParams ctbLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ctbLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ctbLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topBar.addView(clickthroughButton,  ctbLP);
        
        // skip button
        skipButton = new RoundedTextView(this.getContext());
        skipButton.setVisibility(View.GONE);
        // Skips only when the ad is skippable and its skip delay has elapsed; a tap before then is
        // logged and ignored. The listener reads the adapter field at tap time, so it acts on
        // whichever adapter is attached then.
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean shouldSkip = adapter.isAdSkippable() && adapter.getAdSkippableRemainingTime() <= 0;
                if(shouldSkip) {
                    Debug.i("User has skipped at " + adapter.getAdRemainingTime() + " milliseconds to finish");
                    adapter.skipAd();
                }else{
                    Debug.i("User has clicked but ad is not skippable yet! skippable at " + adapter.getAdRemainingTime() + "milliseconds left!");
                }
            }
        });
    
        DisplayMetrics display = this.getContext().getResources().getDisplayMetrics();
        float scale = display.density;
        LayoutParams lp = null;
        // A custom position from the configuration, given in dp, is used only when it lies fully
        // on screen; each value is multiplied by the density to get pixels, e.g. x of 300 at
        // density 3 gives a 900-pixel left margin.
        if(isSkipLayoutInBounds(display)){
            int x = (int)(configuration.getSkipLayoutHorizontalPosition() * scale);
            int width = (int)(configuration.getSkipLayoutHorizontalOffset() * scale);
            int y = (int)(configuration.getSkipLayoutVerticalPosition() * scale);
            int height = (int)(configuration.getSkipLayoutVerticalOffset() * scale);
            lp = new RelativeLayout.LayoutParams(width, height);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(x,y,0,0);
        }else{
            // Otherwise the button sits at the bottom right, 60 pixels above the bottom edge, and
            // the -8 right margin pushes it 8 pixels past the right edge.
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 0, -8, 60);
        }
        this.addView(skipButton, lp);
    }
    
    /**
     * Compares the configured rectangle in dp with the screen size converted to dp. For example a
     * 1080-pixel-wide screen at density 3 is 360 dp wide, so x 300 with width 50 fits (350) but
     * width 70 does not (370). Negative positions and zero or negative sizes fail.
     */
    private boolean isSkipLayoutInBounds(DisplayMetrics display){
        int x = configuration.getSkipLayoutHorizontalPosition();
        int width = configuration.getSkipLayoutHorizontalOffset();
        int y = configuration.getSkipLayoutVerticalPosition();
        int height = configuration.getSkipLayoutVerticalOffset();
        if(x >= 0 && width > 0 && x + width <= display.widthPixels / display.density){
            if(y >= 0 && height > 0 && y + height <= display.heightPixels / display.density){
                return true;
            }
        }
        return false;
    }
    
    private void updateCountdown(){
        if(countdownEnabled && adapter != null){
            // Remaining time is rounded up to whole seconds, e.g. 4200 ms shows as 5, so the
            // display only reaches 0 when the ad ends.
            int time = (int)Math.ceil(adapter.getAdRemainingTime() / 1000f);
            if(lastCountdownSeconds != time){
                lastCountdownSeconds = time;
                // The text joins the index message and the countdown message with a space when
                // both apply, then fills the placeholders; e.g. with 65 seconds left {COUNTDOWN}
                // becomes 65 and {COUNTDOWNTIME} becomes 1:05.
                final boolean showIndexCountdown = adCount > 1 && !StringUtils2.isEmpty(configuration.getIndexMessage());
                final boolean showRemainingCountdown = !StringUtils2.isEmpty(configuration.getCountdownMessage());
                if(showRemainingCountdown || showIndexCountdown){
                    // At 0 seconds nothing is posted, so the last shown text stays in place.
                    if(time > 0){
                        final String text = (showIndexCountdown ? configuration.getIndexMessage() : "") + 
                                            (showIndexCountdown && showRemainingCountdown ? " " : "") +
                                            (showRemainingCountdown ? configuration.getCountdownMessage() : "");
                        final String adjusted = text.replace("{COUNTDOWN}", String.valueOf(time))
                                                    .replace("{COUNTDOWNTIME}", this.formatTime(time))
                                                    .replace("{ADINDEX}", String.valueOf(adIndex))
                                                    .replace("{ADSTOTAL}", String.valueOf(adCount));
                       
                        uiHandler.post(new Runnable() { 
                            public void run() { 
                                countdownText.setText(adjusted);
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Needs an attached adapter; it is only called from the ticker, which checks that first.
     */
    private void updateSkipState(){
        if(adapter.isAdSkippable()){
            // The skip delay is rounded up too, e.g. 1500 ms remaining shows 2; once it is 0 or
            // less the ad counts as skippable.
            int skippingIn = (int)Math.ceil((adapter.getAdSkippableRemainingTime() / 1000f));
            if(skippingIn <= 0){
                if(!skippableReached){
                    Debug.d("Ad becomes skippable");
                    skippableReached = true;
                    // With a layout skin the skip button is never shown, so its text is left
                    // alone.
                    if(!configuration.isLayoutSkin()){
                        uiHandler.post(new Runnable() { 
                            public void run() { 
                                skipButton.setText(configuration.getSkipMessage());
                            }
                        });
                    }
                }
            }else{
                if(!configuration.isLayoutSkin()){
                    // Fills {COUNTDOWN} in the skip countdown message with the seconds left; this
                    // is posted on every tick until the delay ends.
                    final String adjusted = configuration.getSkipCountdownMessage().replace("{COUNTDOWN}", String.valueOf(skippingIn));
                    uiHandler.post(new Runnable() { 
                        public void run() { 
                            skipButton.setText(adjusted);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Acts only when show has enabled the button; the tap listener passes the clickUrl field to
     * the clickListener field as they stand at tap time, and does nothing once reset has cleared
     * the listener.
     */
    private void setupClickButton(){
        if(adapter != null && clickButtonEnabled){
            boolean showClickthroughButton = clickUrl != null && clickUrl.length() > 0;
            if(showClickthroughButton){
                Debug.i("Init click button playerHandles=" + configuration.isAppHandlesClick() + ", url=" + clickUrl);
                clickthroughButton.setText(configuration.getClickthroughMessage());
                clickthroughButton.setVisibility(View.VISIBLE);
                clickthroughButton.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        Debug.v("User has clicked on the learn more button");
                        if(clickListener != null) {
                            clickListener.onClickThrough(clickUrl);
                        }
                    }
                });
            }else{
                Debug.d("Not rendering a clickthru button, creative has no click URL defined");
            }
        }
    }
    
    /**
     * Returns the view to its state after construction: hidden, with texts, listeners, URL, ad
     * position and flags cleared. Clearing the adapter stops the ticker on its next run, and
     * stopTicker also removes any tick already queued.
     */
    public void reset(){
        this.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        clickthroughButton.setText(""); 
        clickthroughButton.setVisibility(View.GONE);
        countdownText.setText("");
        adIndex = 0;
        adCount = 0;
        lastCountdownSeconds = 0;
        clickthroughButton.setOnClickListener(null);
        clickListener = null;
        clickUrl = null;
        countdownEnabled = false;
        clickButtonEnabled = false;
        
        adapter = null;
        
        this.stopTicker();
        
        this.skipButton.setVisibility(View.GONE);
        skippableReached = false;
    }

    /**
     * Only stores the values; they take effect on the next countdown text and, for adCount, on the
     * next show.
     */
    public void setAdPosition(int adIndex, int adCount){
        this.adIndex = adIndex;
        this.adCount = adCount;
    }
    
    /**
     * Must be called before show, which uses the adapter without a null check.
     */
    public void attachAdapter(InstreamAdAdapter adapter, int adIndex, int adCount){
        this.adapter = adapter;
        this.adIndex = adIndex;
        this.adCount = adCount;
    }

    /**
     * Call this before show, since show enables the click button only when a non-empty URL is
     * already set.
     */
    public void setClickThrough(String clickUrl, ClickListener clickListener){
        this.clickUrl = clickUrl;
        this.clickListener = clickListener;
    }

    /**
     * The enabled flags are computed first because startTicker and setupClickButton both read
     * them.
     */
    public void show(){
        
        this.setVisibility(View.VISIBLE);
        
        boolean showIndexCountdown = adCount > 1 && !StringUtils2.isEmpty(configuration.getIndexMessage());
        boolean showRemainingCountdown = !StringUtils2.isEmpty(configuration.getCountdownMessage());
        
        // The countdown needs the adapter's COUNTDOWN feature and at least one message to show;
        // the click button needs CLICK_BTN and a non-empty URL.
        countdownEnabled = adapter.supportsFeature(AdapterFeature.COUNTDOWN) && 
                           (showIndexCountdown || showRemainingCountdown);
        
        clickButtonEnabled = adapter.supportsFeature(AdapterFeature.CLICK_BTN) &&
                             clickUrl != null && clickUrl.length() > 0;
        
        if(countdownEnabled || clickButtonEnabled){
            topBar.setVisibility(View.VISIBLE);   
        }
        
        // The skip button starts empty and the ticker, started just below, fills in its text.
        skipButton.setVisibility(View.GONE);
        if(adapter.isAdSkippable()){
            Debug.d("Linear skipp offset=" + adapter.getAdSkippableRemainingTime());
            if(!configuration.isLayoutSkin()) {
                skipButton.setText("");
                skipButton.setVisibility(View.VISIBLE);
            }
        }
        
        startTicker();
        
        setupClickButton();
    }
    
    /**
     * Posts the first tick only when an adapter is attached and there is a countdown or a skip
     * state to update.
     */
    public void startTicker(){
        if(!tickerScheduled){
            if(adapter != null){
                if(countdownEnabled || adapter.isAdSkippable()){
                    this.post(ticker);
                }
            }
        }
    }
    
    /**
     * Removes any queued tick, which ends the self-reposting loop.
     */
    public void stopTicker(){
        tickerScheduled = false;
        this.removeCallbacks(ticker);
    }
    
}
