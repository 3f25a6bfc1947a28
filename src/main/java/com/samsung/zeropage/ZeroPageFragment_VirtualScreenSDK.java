package com.samsung.zeropage;

import android.view.MotionEvent;

import com.samsung.android.sdk.virtualscreen.SVirtualScreen;
import com.samsung.android.sdk.virtualscreen.SVirtualScreenTouchHandler;

/**
 * This variant hands single-finger gestures to SVirtualScreenTouchHandler and reacts to two-finger
 * pinches.
 */
public class ZeroPageFragment_VirtualScreenSDK extends ZeroPageFragment {

    private SVirtualScreenTouchHandler m_handler;
    private boolean m_drag;
    private boolean m_pinch;
    private boolean m_restart;
    private float m_x1, m_y1, m_x2, m_y2;
    private int TOUCH_SLOP;

    public ZeroPageFragment_VirtualScreenSDK(ZeroPageActivity activity) {
        super(activity);
        m_handler = new SVirtualScreenTouchHandler(activity);
    }

    public static boolean isVirtualScreenEnabled() {
        SVirtualScreen screen = new SVirtualScreen();
        return screen.isFeatureEnabled(1);
    }

    @Override
    public void onCreate() {
        getActivity().setWindowAnimations(0, 0, 0, 0);
        initConfig();
    }

    @Override
    public void onRestart() {
        // super is not called, so onPostRestart is deferred until the window regains focus.
        m_restart = true;
    }

    @Override
    public void onPause() {
        // Empty
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Report the restart only once the window has regained focus
        if (hasFocus && m_restart) {
            getActivity().onPostRestart();
            m_restart = false;
        }
    }

    private void onPinch(boolean out) {
        if (!out) {
            // Only a pinch-in, where the fingers move closer, opens settings. A pinch-out is
            // ignored.
            openSettings();
        }
    }

    private void initConfig() {
        float density = getResources().getDisplayMetrics().density;
        // This is 14 dp in pixels, e.g. 42 px at density 3.0.
        TOUCH_SLOP = (int) (14 * density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getPointerCount() > 1) {
            onMultiTouchEvent(e);
            // Multi-touch is always consumed, so the views never see it.
            return true;
        }
        else {
            boolean prev = m_drag;
            m_drag = m_handler.onTouchEvent(e);

            if (m_drag && ! prev) {
                // When the handler first takes over a gesture, the content view gets a cancel so
                // that it drops the touch it was tracking.
                MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, -1, -1, 0);
                getContentView().dispatchTouchEvent(cancel);
            }
            return m_drag;
        }
    }

    /**
     * This is called only with two or more pointers, so index 1 exists. Only the first two
     * pointers are measured.
     */
    private void onMultiTouchEvent(MotionEvent e) {
        float x1, y1, x2, y2;
        x1 = e.getX(0);
        y1 = e.getY(0);
        x2 = e.getX(1);
        y2 = e.getY(1);

        switch (e.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_POINTER_DOWN:
                // The baseline distance is set when a finger lands, and at most one pinch fires
                // until a finger lifts or another lands.
                m_x1 = x1; m_y1 = y1;
                m_x2 = x2; m_y2 = y2;
                m_pinch = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float d1 = (float) Math.hypot(m_x2 - m_x1, m_y2 - m_y1);
                float d2 = (float) Math.hypot(x2 - x1, y2 - y1);

                // A pinch fires once the finger distance differs from the baseline by more than
                // TOUCH_SLOP.
                if (! m_pinch && Math.abs(d2 - d1) > TOUCH_SLOP) {
                    onPinch(d2 > d1);
                    m_pinch = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                m_pinch = false;
                break;
        }
    }
}
