/*
 * Application subclass that sets up its singleton, leak tracking and Stats only when running in
 * the process whose name equals the package name. Trim-memory levels that signal memory pressure
 * clear resource and bitmap caches. Lifecycle callbacks registered through this class are wrapped
 * so a throwing callback is logged instead of propagating. A map from each caller's callback to
 * its wrapper lets unregister find the object the framework actually holds. Binding, unbinding and
 * receiver registration log any Exception and return false or null instead of throwing.
 */
package android.ext.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.BitmapMemoryCache;
import android.ext.util.Log;
import android.ext.util.MemoryLeaks;
import android.os.Process;
import android.support.multidex.MultiDexApplication;

import com.solvarex.appygeekchina.stats.Stats;

import java.util.HashMap;

public class Application extends MultiDexApplication {
	/**
	 * Assigned only in onCreate in the main process, so getInstance returns null before that and
	 * in every other process.
	 */
	private static Application m_instance;

	/**
	 * Guarded by synchronizing on the map itself; keys are the caller's callbacks, values the
	 * wrappers handed to the framework.
	 */
	private HashMap<ActivityLifecycleCallbacks, ActivityLifecycleCallbacksWrapper> LIFECYCLE_CALLBACKS = new HashMap<ActivityLifecycleCallbacks, ActivityLifecycleCallbacksWrapper>();

	public static Application getInstance() {
		return m_instance;
	}

	@Override
	public void onCreate() {
		if (isMainProcess()) {
			m_instance = this;
			Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " CREATE <<<<<<<<<<<<<<");
			super.onCreate();
			MemoryLeaks.onCreateApplication(this);
			Stats.onCreateApplication(this);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Static overload so the same trim handling can run with any Context.
		onTrimMemory(this, level);
		super.onTrimMemory(level);
	}

	@Override
	public void onTerminate() {
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " TERMINATE <<<<<<<<<<<<<<");
		super.onTerminate();
		Stats.onTerminateApplication(this);
	}

	static void onTrimMemory(Context context, int level) {
		// TRIM_MEMORY_UI_HIDDEN only logs. The six pressure levels below log and clear both
		// caches. Any other level falls through the switch and does nothing.
		switch (level) {
			case TRIM_MEMORY_UI_HIDDEN:
				Log.d("Application moved to background");
				break;

			case TRIM_MEMORY_RUNNING_MODERATE:
			case TRIM_MEMORY_RUNNING_LOW:
			case TRIM_MEMORY_RUNNING_CRITICAL:
			case TRIM_MEMORY_BACKGROUND:
			case TRIM_MEMORY_MODERATE:
			case TRIM_MEMORY_COMPLETE:
				Log.w("Process running low on memory (state=" + level + ')');
				ResourcesUtils.clearCache(context);
				BitmapMemoryCache.clear();
				break;
		}
	}

	static void onCreateActivity(Activity activity) {
		Stats.onCreateActivity(activity);
	}

	static void onStartActivity(Activity activity, boolean newSession) {
		Stats.onStartActivity(activity, newSession);
	}

	static void onPauseActivity(Activity activity) {
		Stats.onPauseActivity(activity);
	}

	static void onResumeActivity(Activity activity) {
		Stats.onResumeActivity(activity);
	}

	static void onStopActivity(Activity activity) {
		Stats.onStopActivity(activity);
	}

	static void onDestroyActivity(Activity activity) {
		Stats.onDestroyActivity(activity);
	}

	@Override
	public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		synchronized (LIFECYCLE_CALLBACKS) {
			ActivityLifecycleCallbacksWrapper wrapper;

			// Registering the same callback twice reuses its existing wrapper, so the map keeps a
			// single entry and the framework receives the same wrapper object again.
			if (LIFECYCLE_CALLBACKS.containsKey(callback)) {
				wrapper = LIFECYCLE_CALLBACKS.get(callback);
			} else {
				wrapper = new ActivityLifecycleCallbacksWrapper(callback);
			}
			super.registerActivityLifecycleCallbacks(wrapper);
			LIFECYCLE_CALLBACKS.put(callback, wrapper);
		}
	}

	@Override
	public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
		synchronized (LIFECYCLE_CALLBACKS) {
			// Removing first makes an unknown or already-removed callback a no-op, since nothing
			// is passed to the framework for a null wrapper.
			ActivityLifecycleCallbacksWrapper wrapper = LIFECYCLE_CALLBACKS.remove(callback);
			if (wrapper != null) {
				super.unregisterActivityLifecycleCallbacks(wrapper);
			}
		}
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection cnx, int flags) {
		// Any Exception from binding is logged and reported as false, the same result as a bind
		// that did not succeed.
		try {
			return super.bindService(service, cnx, flags);
		} catch (Exception e) {
			Log.w(e);
			return false;
		}
	}

	@Override
	public void unbindService(ServiceConnection cnx) {
		try {
			super.unbindService(cnx);
		} catch (Exception e) {
			Log.w(e);
		}
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		try {
			return super.registerReceiver(receiver, filter);
		} catch (Exception e) {
			Log.w(e);
			// Null is also what the platform returns when no sticky broadcast matches, so callers
			// cannot tell failure apart from that case.
			return null;
		}
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.w(e);
		}
	}

	private boolean isMainProcess() {
		// If the pid is not found, getProcessName returns null; equals then yields false and the
		// process counts as not the main one.
		return getPackageName().equals(getProcessName(this, Process.myPid()));
	}

	private static String getProcessName(Context context, int pid) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}
}
