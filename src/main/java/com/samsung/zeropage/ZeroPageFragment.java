package com.samsung.zeropage;

import android.content.Context;
import android.content.res.Resources;
import android.ext.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * The default variant passes everything through to the activity. Subclasses override the
 * lifecycle, touch and finish hooks, and every wrapper needs a non-null activity.
 */
public class ZeroPageFragment {

    public static final int API_LEVEL = Activity.API_LEVEL;
    private ZeroPageActivity m_activity;

    public ZeroPageFragment(ZeroPageActivity activity) {
        m_activity = activity;
    }

    /*
     * Window methods
     */

    public ZeroPageActivity getActivity() {
        return m_activity;
    }

    public void onCreate() {
        // Empty
    }

    public void onResume() {
        // Empty
    }

    public void onRestart() {
        // The default reports the restart immediately, but subclasses may defer it.
        m_activity.onPostRestart();
    }

    public void onPause() {
        // Empty
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Empty
    }

    public void setContentView(int layoutResID) {
        m_activity.super_setContentView(layoutResID);
    }

    public boolean onTouchEvent(MotionEvent e) {
        // Returning false lets the activity dispatch the touch normally.
        return false;
    }

    public void onBackPressed() {
        finish();
    }

    public void onFinish() {
        // This is the only path to the activity's base finish(). Subclasses that override onFinish
        // without calling super never close the activity.
        m_activity.super_finish();
    }

    /*
     * Android wrapper methods
     */

    public Context getContext() {
        return m_activity;
    }

    public Resources getResources() {
        return m_activity.getResources();
    }

    public void setWindowAnimations(int enterAnim, int exitAnim) {
        m_activity.setWindowAnimations(enterAnim, exitAnim);
    }

    public void setSystemUiVisibility(int vis) {
        m_activity.setSystemUiVisibility(vis);
    }

    public Window getWindow() {
        return m_activity.getWindow();
    }

    public Rect getWindowRect() {
        return m_activity.getWindowRect();
    }

    public void setContentView(View view) {
        m_activity.setContentView(view);
    }

    public View getContentView() {
        return m_activity.getContentView();
    }

    public View findViewById(int id) {
        return m_activity.findViewById(id);
    }

    public void openLauncher() {
        m_activity.openLauncher();
    }

    public void openSettings() {
        m_activity.openSettings();
    }

    public void finish() {
        // This goes through onFinish, so a subclass override also covers explicit finish calls.
        onFinish();
    }

    public void debug(String msg) {
        m_activity.debug(msg);
    }
}
