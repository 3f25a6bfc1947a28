package com.samsung.zeropage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.support.PermissionChecker;
import android.ext.util.Log;
import android.ext.widget.ViewPagerAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.FileObserver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.solvarex.appygeekchina.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Implementation for Spec v1.4
 */

@SuppressWarnings("deprecation")
public class ZeroPageFragment_SpecV1_4 extends ZeroPageFragment implements ViewPagerAdapter.OnFinishInflateListener, ViewPager.OnPageChangeListener {

    /**
     * The map is static, so a denial outlives this instance until the next onRestart clears it. A
     * permission present here is never requested again, and only key presence matters.
     */
    private static final HashMap<String, Boolean> m_permissionDenied = new HashMap<String, Boolean>();

    private ViewPager m_pager;
    /**
     * This is set once onFinish has left for the launcher, and it blocks permission-gated work
     * until onPause resets it.
     */
    private boolean m_finish = false;
    private FileObserver m_observer = null;

    public ZeroPageFragment_SpecV1_4(ZeroPageActivity activity) {
        super(activity);
    }

    /*
     * Activity methods
     */

    @Override
    public void onCreate() {

        // Setup default page transition
        setWindowAnimations(R.anim.launcher_fade_out_enter, R.anim.launcher_fade_out_exit);
    }

    @Override
    public void onResume() {

        // Start watching for the screenshot
        withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable() {
            @Override
            public void run() {
                startScreenshotObserver();
            }
        });

        // Jump to Home page immediately
        if (m_pager != null && m_pager.getCurrentItem() == 1) {
            debug("ViewPager.setCurrentItem(0)");
            m_pager.setCurrentItem(0, false);
        }
    }

    @Override
    public void onPause() {

        // Stop watching for the screenshot
        stopScreenshotObserver();

        // Take screenshot every time user leaves zero page
        if (m_pager != null && m_pager.getChildCount() > 0 && m_pager.getCurrentItem() == 0) {
            withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable() {
                @Override
                public void run() {
                    takeScreenshot(m_pager.getChildAt(0));
                }
            });
        }
        // Clearing the flag lets permission-gated work run again after the next resume.
        m_finish = false;
    }

    /*
     * Window methods
     */

    @Override
    public void setContentView(int layoutResID) {
        // The requested layout is replaced by a two-page ViewPager. Page 0 is the given layout,
        // page 1 is the home-screen image, and the pager becomes the real content view.
        Context context = getContext();

        // Initialize ViewPager
        m_pager = new ViewPager(context);
        fitSystemWindows(m_pager);
        setContentView(m_pager);

        // Setup ViewPager to display two layouts ('setContent' and 'launcher_homescreen')
        ViewPagerAdapter adapter = new ViewPagerAdapter(getContext(), new int[] { layoutResID, R.layout.launcher_homescreen });
        adapter.setOnFinishInflateListener(this);
        m_pager.setAdapter(adapter);
        m_pager.setOnPageChangeListener(this);
    }

    private void fitSystemWindows(View view) {
        if (API_LEVEL >= 21) {
            // On API 21+ content is laid out behind the status and navigation bars, and
            // setFitsSystemWindows pads the pager back inside them.
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            view.setFitsSystemWindows(true);
        }
    }

    private void setStatusBarAlpha(int alpha) {
        if (API_LEVEL >= 21) {
            // alpha goes into the top byte of ARGB. For example, alpha 128 gives 0x80808080 for
            // the status bar and 0x80000000 for the navigation bar, so alpha must stay within
            // 0..255.
            getWindow().setStatusBarColor((alpha << 24) | 0x808080);
            getWindow().setNavigationBarColor((alpha << 24) | 0x000000);
        }
    }

    @Override
    public void onFinishInflate(View view, int index) {
        debug("onFinishInflate(" + index + ")");

        // index is the adapter page. Page 0 is the caller's layout, so the activity's
        // onFinishInflate fires; page 1 is the home-screen page whose ImageView the observer
        // fills.
        if (index == 0) {
            getActivity().onFinishInflate();
        }
        else {
            withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable() {
                @Override
                public void run() {
                    startScreenshotObserver();
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        debug("onPageScrollStateChanged()");

        // Take screenshot before zero page disappears
        if (state == ViewPager.SCROLL_STATE_DRAGGING && m_pager.getCurrentItem() == 0) {
            withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Runnable() {
                @Override
                public void run() {
                    takeScreenshot(m_pager.getChildAt(0));
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset == 0) {
            debug("onPageScrolled()");
        }

        // Finish activity after right page is fully settled
        if (position == 1 && positionOffset == 0) {
            finish();
        }

        // Set status bar alpha when scroll left page
        float scroll = 1 - (position + positionOffset); // 1 on left, 0 on right
        int alpha = (int)((255 * scroll));
        setStatusBarAlpha(alpha);
    }

    @Override
    public void onPageSelected(int pos) {
        debug("onPageSelected()");
    }

    /*
     * Utility methods
     */

    private void withPermission(String permission, Runnable next) {
        // Nothing is requested while finishing or after a remembered denial. next runs only on
        // PERMISSION_GRANTED, and any other result is ignored.
        if (!m_finish && !m_permissionDenied.containsKey(permission)) {
            getActivity().requestPermission(permission, new PermissionChecker.OnRequestPermissionResultListener() {
                @Override
                public void onRequestPermissionResult(String permission, int result) {
                    switch (result) {
                        case PackageManager.PERMISSION_GRANTED:
                            next.run();
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            m_permissionDenied.put(permission, true);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onRestart() {
        // Clearing before super.onRestart lets denied permissions be asked for again after
        // returning.
        m_permissionDenied.clear();
        super.onRestart();
    }

    private void takeScreenshot(View view) {
        Log.d("Taking screenshot...");

        // Create bitmap from the view
        view.setDrawingCacheEnabled(true);
        // The bitmap is taken before the cache is disabled. Encoding runs on a new thread per
        // call, and each call overwrites briefing.jpg.
        final Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // Write bitmap to file
        new Thread() {
            @Override
            public void run() {
                debug("takeScreenshot()");

                File dir = new File("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dir, "briefing.jpg");
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        bmp.compress((Bitmap.CompressFormat.JPEG), 100, out);
                        out.flush();
                    }
                    finally {
                        // close runs even if compress throws, and an IOException from either is
                        // only logged.
                        out.close();
                    }
                    debug("takeScreenshot() DONE");
                }
                catch (IOException e) {
                    Log.e(e);
                }
            }
        }.start();
    }

    /*
     * Screenshot watcher methods
     */

    @SuppressWarnings("unused")
    private void startScreenshotObserver() {
        Log.d("Starting observer...");

        // Create cache folder
        File dir = new File("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Create the file to watch if it is missing
        File file = new File("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache/homescreen.png");
        // FileObserver can only watch a path that exists, so a placeholder file is written first.
        if (!file.exists()) {
            createNewFile(file);
        }

        // Load existing screenshot
        onScreenshotUpdated();

        // There is one observer per instance, and later calls only restart watching the same path.
        if (m_observer == null) {
            m_observer = new FileObserver(file.getPath()) {

                // NOTE: called outside UI thread
                @Override
                public void onEvent(int event, final String path) {
                    debug("onEvent(" + event + ", " + path + ")");

                    // Only a bare ATTRIB event triggers a reload. Masking with ALL_EVENTS drops
                    // flag bits outside the event set, and the view update must run on the UI
                    // thread.
                    if ((event & FileObserver.ALL_EVENTS) == FileObserver.ATTRIB) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onScreenshotUpdated();
                            }
                        });
                    }
                }
            };
        }
        debug("startWatching()");
        m_observer.startWatching();
    }

    /**
     * Returns true once written, or false after logging an IOException. The content is the cache
     * directory path, which does not decode as an image.
     */
    private boolean createNewFile(File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache".getBytes());
                out.flush();
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (IOException e) {
            Log.e(e);
        }
        return false;
    }

    private void stopScreenshotObserver() {
        Log.d("Stopping observer...");

        if (m_observer != null) {
            debug("stopWatching()");
            m_observer.stopWatching();
        }
    }

    private void onScreenshotUpdated() {
        Log.d("Loading screenshot...");

        try {
            debug("onScreenshotUpdated()");

            File file = new File("/storage/emulated/0/Android/data/.com.sec.android.app.launcher.cache/homescreen.png");
            BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(file));
            try {
                Bitmap bmp = BitmapFactory.decodeStream(buffer);
                // decodeStream yields null for undecodable data such as the placeholder, which
                // leaves the image unchanged.
                if (bmp != null) {
                    ImageView image = (ImageView) findViewById(R.id.homescreen);
                    if (image != null) {
                        setImageBitmap(image, bmp);
                    }
                }
            }
            finally {
                buffer.close();
            }
            debug("onScreenshotUpdated() DONE");
        }
        catch (OutOfMemoryError e) {
            Log.e(e);
        }
        catch (IOException e) {
            Log.e(e);
        }
    }

    private void setImageBitmap(ImageView image, Bitmap bmp) {
        Matrix matrix = new Matrix();
        // This bottom-aligns the bitmap. With window height 2000 and bitmap height 1800 it shifts
        // down 200; a taller bitmap gets a negative shift and its top is cropped.
        int translate = getWindowRect().height() - bmp.getHeight();
        matrix.postTranslate(0, translate);

        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageMatrix(matrix);
        image.setImageBitmap(bmp);
    }

    /*
     * Finish methods
     */

    @Override
    public void onBackPressed() {
        // Back on page 0 animates to page 1, and settling there calls finish. Back anywhere else
        // finishes directly.
        if (m_pager != null && m_pager.getCurrentItem() == 0) {
            debug("ViewPager.setCurrentItem(1)");
            m_pager.setCurrentItem(1, true);
        }
        else {
            finish();
        }
    }

    @Override
    public void onFinish() {
        // super is not called, so the activity is never finished here. m_finish then blocks
        // permission requests until the next onPause.
        openLauncher();
        m_finish = true;
    }
}
