// Stand-in for the Smart AdServer SDK's SASAdView: an empty view that loads nothing and reports a failure (no ad).
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public abstract class SASAdView extends FrameLayout {

	public SASAdView(Context context) {
		super(context);
	}

	public void setExpandPolicy(int policy) {
	}

	public void addStateChangeListener(OnStateChangeListener listener) {
	}

	public void removeStateChangeListener(OnStateChangeListener listener) {
	}

	public void setLocation(Location location) {
	}

	/**
	 * Unlike the Smart AdServer SDK, which requests an ad from its server, this stub ignores every
	 * argument but the handler and always reports failure on the main thread.
	 */
	public void loadAd(int siteId, String pageName, int formatId, boolean master, String target, final AdResponseHandler handler, int timeout) {
		if (handler != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					handler.adLoadingFailed(new Exception("No ad"));
				}
			});
		}
	}

	public void onDestroy() {
	}

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception exception);
	}

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent event);
	}

	public static final class StateChangeEvent {
		private final int m_type;

		private StateChangeEvent(int type) {
			m_type = type;
		}

		public int getType() {
			return m_type;
		}
	}
}
