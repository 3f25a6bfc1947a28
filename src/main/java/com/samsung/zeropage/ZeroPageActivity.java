package com.samsung.zeropage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.os.Bundle;
import android.view.MotionEvent;

import com.solvarex.appygeekchina.R;

/**
 * Every lifecycle, touch, content-view and finish call is handed to one ZeroPageFragment variant
 * chosen in onCreate. The fragment reaches the base Activity behaviour through
 * super_setContentView and super_finish.
 */
public class ZeroPageActivity extends Activity {

    private ZeroPageFragment m_fragment;
    private int m_enterAnim;
    private int m_exitAnim;

    @Override
    protected void onCreate(Bundle savedInstance, Object[] lastNonConfigurationInstance) {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Create fragment

        if (ZeroPageFragment_VirtualScreenSDK.isVirtualScreenEnabled()) {
            // The virtual-screen variant wins whenever its feature check passes. Every other
            // device gets the ViewPager variant.
            m_fragment = new ZeroPageFragment_VirtualScreenSDK (this);
        }
        else {
            m_fragment = new ZeroPageFragment_SpecV1_4 (this);
        }

        // Log and init fragment

        String className = m_fragment.getClass().getSimpleName();
        // The common class prefix is stripped, so the log reads e.g. "v<version> -> SpecV1_4".
        debug("v" + getAppVersion() + " -> " + className.replace("ZeroPageFragment_", ""));
        debug("onCreate()");
        // Every later callback dereferences m_fragment without a null check, so it must be
        // assigned before this point.
        m_fragment.onCreate();
    }

    /*
     * Activity events
     */

    @Override
    protected void onStart() {
        debug("onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        debug("onResume()");
        super.onResume();
        m_fragment.onResume();
    }

    @Override
    protected void onRestart() {
        debug("onRestart()");
        super.onRestart();
        m_fragment.onRestart();
    }

    /**
     * This is not a framework callback. The base fragment calls it straight from onRestart, and
     * the virtual-screen variant calls it only once focus returns.
     */
    protected void onPostRestart() {
        debug("onPostRestart()");
    }

    @Override
    protected void onPause() {
        debug("onPause()");
        super.onPause();
        m_fragment.onPause();
    }

    @Override
    protected void onStop() {
        debug("onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        debug("onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onRestart(Object[] lastNonConfigurationInstance) {
        debug("onRestart(" + lastNonConfigurationInstance + ")");
    }

    /*
     * Window methods
     */

    public void setWindowAnimations(int enterAnim, int exitAnim) {
        debug("setWindowAnimations(" + id(enterAnim) + ", " + id(exitAnim) + ")");
        // These are only stored here. openLauncher applies them as the transition when leaving.
        m_enterAnim = enterAnim;
        m_exitAnim = exitAnim;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        debug("onWindowFocusChanged(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);
        m_fragment.onWindowFocusChanged(hasFocus);
    }

    /*
     * ContentView methods
     */

    @Override
    public void setContentView(int layoutResID) {
        // The fragment decides what becomes the content view, and the ViewPager variant wraps this
        // layout in a pager.
        debug("setContentView(" + id(layoutResID) + ")");
        m_fragment.setContentView(layoutResID);
    }

    // Called from fragment
    void super_setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // This fires right after a direct inflate. The ViewPager variant instead fires it when
        // page 0 inflates.
        onFinishInflate();
    }

    protected void onFinishInflate() {
        debug("onFinishInflate()");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // A touch the fragment consumes never reaches the view hierarchy.
        return m_fragment.onTouchEvent(e) ? true: super.dispatchTouchEvent(e);
    }

    /*
     * Transition methods
     */

    @Override
    public void startActivity(Intent intent) {
        debug("startActivity(" + intent + ")");
        super.startActivity(intent);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        debug("overridePendingTransition(" + id(enterAnim) + ", " + id(exitAnim) + ")");
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /*
     * Open methods
     */

    public void openLauncher() {
        // This brings the home screen up in a new task, using the animations stored by
        // setWindowAnimations.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(m_enterAnim, m_exitAnim);
    }

    public void openSettings() {
        // This is the same home intent as openLauncher, plus the "ZeroPageSetting" extra and a
        // fixed settings animation pair.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ZeroPageSetting", true);
        startActivity(intent);
        overridePendingTransition(R.anim.launcher_settings_open_enter, R.anim.launcher_settings_open_exit);
    }

    /*
     * Finish methods
     */

    @Override
    public void onBackPressed() {
        debug("onBackPressed()");
        m_fragment.onBackPressed();
    }

    @Override
    public void finish() {
        debug("finish()");
        // This does not close the activity. Only super_finish reaches the real finish, and the
        // fragment decides whether to call it.
        m_fragment.onFinish();
    }

    // Called from fragment
    void super_finish() {
        super.finish();
    }

    /*
     * Utility methods
     */

    public void debug(String msg) {
        Log.d("[LAUNCHER] " + msg);
    }

    /**
     * getResourceName throws Resources.NotFoundException for an id that names no resource, such as
     * 0, so every logging call that uses id() needs real resource ids.
     */
    public String id(int id) {
        return getResources().getResourceName(id);
    }
}
