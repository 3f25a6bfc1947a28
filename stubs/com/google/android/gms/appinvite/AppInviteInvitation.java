// Stand-in for Google Play services' AppInviteInvitation: builds an intent addressed to Play services,
// which this host lacks, so no activity answers it.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

	private AppInviteInvitation() {
	}

	public static final class IntentBuilder {
		private final Intent m_intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

		public IntentBuilder(CharSequence title) {
			m_intent.setPackage("com.google.android.gms");
			m_intent.putExtra(Intent.EXTRA_TITLE, title);
		}

		public IntentBuilder setMessage(CharSequence message) {
			m_intent.putExtra(Intent.EXTRA_TEXT, message);
			return this;
		}

		public IntentBuilder setDeepLink(Uri deepLink) {
			m_intent.setData(deepLink);
			return this;
		}

		public Intent build() {
			return new Intent(m_intent);
		}
	}
}
