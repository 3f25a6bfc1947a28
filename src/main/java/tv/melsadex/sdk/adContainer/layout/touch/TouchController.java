/*
 * Turns raw touches on a view into tap and scroll callbacks on a TouchEventListener, and also
 * forwards scroll changes in the container's view tree as scrolls. A touch counts as a tap only if
 * the finger goes down and comes up without moving more than 10 pixels on either axis, and every
 * move reports a scroll. The view-tree scroll listener is registered in the constructor and stays
 * attached until release removes it and clears the listener, after which tree scrolls are dropped
 * by the null check.
 */
package tv.melsadex.sdk.adContainer.layout.touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class TouchController implements View.OnTouchListener {

    private static String TAG = TouchController.class.getSimpleName();

    private float downX;
    private float downY;
    private TouchEventListener listener;
    /**
     * Set on ACTION_DOWN and cleared once movement passes the threshold; ACTION_UP fires onTap
     * only while it is still set.
     */
    private boolean tapPending = false;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ViewGroup container;

    public TouchController(ViewGroup container, TouchEventListener listener) {
        this.container = container;
        this.listener = listener;

        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (TouchController.this.listener != null) {
                    TouchController.this.listener.onScroll();
                }
            }
        };
        this.container.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    public void setListener(TouchEventListener listener) {
        this.listener = listener;
        this.container.getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);
    }

    public void release() {
        this.container.getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
        listener = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Masking strips the pointer-index bits, leaving only the action code to compare.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {

                downX = event.getX();
                downY = event.getY();
                tapPending = true;
            }

            break;

            case MotionEvent.ACTION_UP: {

                if(tapPending) {
                    this.listener.onTap();
                }
            }

            break;

            case MotionEvent.ACTION_MOVE: {

                // Example: down at (100, 100) and a move to (108, 111) gives dy of 11, above 10,
                // so the tap is cancelled even though dx is only 8.
                if (tapPending && (Math.abs(downX - event.getX()) > 10 || Math.abs(downY - event.getY()) > 10)) {
                    tapPending = false;
                }

                this.listener.onScroll();
            }

            default:
                break;
        }

        //returning false lets the view itself still process the tap
        return false;
    }

    /**
     * Lets other code report a scroll directly; after release the listener is null and nothing is
     * sent.
     */
    public void notifyScroll() {
        if (listener != null) {
            listener.onScroll();
        }
    }
}
