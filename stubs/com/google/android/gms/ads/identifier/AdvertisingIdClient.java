// Stand-in for Google Play services' AdvertisingIdClient: the advertising id lives in Play services,
// which this host lacks, so asking for it fails.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

	public static final class Info {
		private final String m_id;
		private final boolean m_limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			m_id = id;
			m_limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return m_id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return m_limitAdTracking;
		}
	}

	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		throw new IOException("Google Play services are missing: no advertising id");
	}
}
