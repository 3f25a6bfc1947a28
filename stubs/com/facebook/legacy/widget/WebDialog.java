// Stand-in for the legacy Facebook SDK's WebDialog: this host can't reach Facebook, so showing the feed dialog
// reports cancel to its listener (later on the main looper).
package com.facebook.legacy.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.legacy.FacebookException;
import com.facebook.legacy.FacebookOperationCanceledException;
import com.facebook.legacy.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private OnCompleteListener m_listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			m_listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(m_listener);
		}
	}

	private final OnCompleteListener m_listener;

	private WebDialog(OnCompleteListener listener) {
		m_listener = listener;
	}

	public void show() {
		if (m_listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					m_listener.onComplete(null, new FacebookOperationCanceledException("Facebook is not reachable from this host"));
				}
			});
		}
	}
}
