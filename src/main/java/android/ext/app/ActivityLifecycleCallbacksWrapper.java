/*
 * Forwards each activity lifecycle callback to one wrapped ActivityLifecycleCallbacks. Any
 * Throwable the delegate throws is caught and logged as a warning, so it never reaches the code
 * that dispatched the callback.
 */
package android.ext.app;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.ext.util.Log;
import android.os.Bundle;

public class ActivityLifecycleCallbacksWrapper implements ActivityLifecycleCallbacks {
	/**
	 * The delegate is set once in the constructor and never replaced.
	 */
	private ActivityLifecycleCallbacks m_callbacks;

	public ActivityLifecycleCallbacksWrapper(ActivityLifecycleCallbacks callbacks) {
		m_callbacks = callbacks;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		try {
			m_callbacks.onActivityCreated(activity, savedInstanceState);
		} catch (Throwable e) {
			Log.w(e);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		try {
			m_callbacks.onActivityDestroyed(activity);
		} catch (Throwable e) {
			Log.w(e);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		try {
			m_callbacks.onActivityPaused(activity);
		} catch (Throwable e) {
			Log.w(e);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		try {
			m_callbacks.onActivityResumed(activity);
		} catch (Throwable e) {
			Log.w(e);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		try {
			m_callbacks.onActivitySaveInstanceState(activity, outState);
		} catch (Throwable e) {
			Log.w(e);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		try {
			m_callbacks.onActivityStarted(activity);
		} catch (Throwable e) {
			Log.w(e);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		try {
			m_callbacks.onActivityStopped(activity);
		} catch (Throwable e) {
			Log.w(e);
		}
	}
}
