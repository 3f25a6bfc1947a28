/*
 * Draws a floating launcher icon over other apps through WindowManager. A vertical drag moves the
 * icon, and a tap opens LauncherActivity. The icon view is kept in a static field so that the
 * static setVisible can reach the running instance, and onCreate refuses to start a second one
 * while the field is set. startService starts or stops the service according to the "launcher"
 * preference and the overlay permission.
 */
package com.solvarex.appygeekchina.launcher;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solvarex.appygeekchina.R;

public class LauncherService extends Service
        implements View.OnClickListener, View.OnTouchListener {
    /**
     * Null whenever no service instance holds an icon; onDestroy clears it after removing the
     * view.
     */
    private static ImageView m_view;
    private WindowManager m_manager;
    private WindowManager.LayoutParams m_params;

    private int m_x0;
    private int m_y0;
    private float m_x;
    private float m_y;
    private boolean m_drag;
    /**
     * Read lazily on the first touch, because 0 marks it as not yet loaded.
     */
    private float SLOP = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        if (m_view != null) throw new IllegalStateException("Service is already running");

        m_manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        m_view = new ImageView(this);
        m_view.setImageResource(R.drawable.launcher_icon);
        m_view.setOnTouchListener(this);

        m_params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );
        m_params.gravity = Gravity.TOP | Gravity.LEFT;
        m_params.x = 0;
        // Centres the icon vertically; for example, a 1920px screen and a 96px icon give y = 912.
        m_params.y = getResources().getDisplayMetrics().heightPixels / 2
                    - m_view.getDrawable().getIntrinsicHeight() / 2;

        m_manager.addView(m_view, m_params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (m_view != null) {
            m_manager.removeView(m_view);
            m_view = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (SLOP == 0) {
            ViewConfiguration config = ViewConfiguration.get(this);
            SLOP = config.getScaledTouchSlop();
        }

        boolean result = false;
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Saves the icon's window position and the finger's raw screen position, which
                // every later move is measured from.
                m_x0 = m_params.x;
                m_y0 = m_params.y;
                m_x = x;
                m_y = y;
                m_drag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float d = (float)Math.hypot(x - m_x, y - m_y);
                // Once the finger has moved past the touch slop, the gesture stays a drag until
                // the next ACTION_DOWN.
                if (d >= SLOP) m_drag = true;
                if (m_drag) {
                    // Use only y coordinates for moving.
                    m_params.y = m_y0 + (int)(y - m_y);

                    // x is never changed, so the icon stays at the left edge.
                    m_manager.updateViewLayout(m_view, m_params);
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release without a drag counts as a tap.
                if (!m_drag) {
                    onClick(m_view);
                    result = true;
                }
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, LauncherActivity.class);
        // Needed because the activity is started from a service, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static boolean isEnabled(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean("launcher", false);
    }

    public static void setVisible(Context context, boolean visible) {
        // Does nothing when the service is not running.
        if (m_view != null) m_view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 no runtime overlay check exists, so permission is treated as granted.
        return Config.API_LEVEL < 23 || Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        activity.startActivityForResult(
                new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())
                ),
                0
        );
    }

    public static void startService(Context context) {
        // Stopping the service also removes the icon through onDestroy when the feature is off or
        // permission is missing.
        if (isEnabled(context) && hasOverlayPermission(context)) {
            context.startService(new Intent(context, LauncherService.class));
        }
        else {
            context.stopService(new Intent(context, LauncherService.class));
        }
    }
}
