// Stand-in for Google Play services' GoogleApiClient: connects to nothing, and says so to its listeners
// (onConnectionFailed with SERVICE_MISSING, later on the main looper).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final ArrayList<OnConnectionFailedListener> m_failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		// Never called back: there is nothing to connect to.
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			m_failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(m_failedListeners);
		}
	}

	private final ArrayList<OnConnectionFailedListener> m_failedListeners;

	private GoogleApiClient(ArrayList<OnConnectionFailedListener> failedListeners) {
		m_failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
	}

	public void connect() {
		final ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
		for (final OnConnectionFailedListener listener : m_failedListeners) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					listener.onConnectionFailed(result);
				}
			});
		}
	}

	public void disconnect() {
	}

	public boolean isConnected() {
		return false;
	}
}
