// Stand-in for Branch's deep-link attribution: this install came through no link, so a session's referring
// parameters are empty (later on the main looper). Nothing is sent anywhere.
package io.branch.referral;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch {

	public interface BranchReferralInitListener {
		void onInitFinished(JSONObject referringParams, BranchError error);
	}

	public interface BranchLinkCreateListener {
		void onLinkCreate(String url, BranchError error);
	}

	private static Branch m_instance;

	private Branch() {
	}

	public static synchronized Branch getAutoInstance(Context context) {
		if (m_instance == null) {
			m_instance = new Branch();
		}
		return m_instance;
	}

	public boolean initSession(final BranchReferralInitListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					listener.onInitFinished(new JSONObject(), null);
				}
			});
		}
		return true;
	}
}
