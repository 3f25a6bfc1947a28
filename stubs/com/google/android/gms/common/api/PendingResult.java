// Stand-in for Google Play services' PendingResult: holds the answer of a call; callbacks get it later on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private final R m_result;

	public PendingResult(R result) {
		m_result = result;
	}

	public R await() {
		return m_result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				callback.onResult(m_result);
			}
		});
	}
}
