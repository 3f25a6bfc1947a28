// Stand-in for the Melsadex video-ad SDK's publisher MelsadexVideo: loads nothing and reports a failed load (no fill)
// to the event listener set.
package tv.melsadex.sdk.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

public class MelsadexVideo {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final MelsadexVideoEventListener m_listener;
	private boolean m_loading;

	private final Runnable m_fail = new Runnable() {
		public void run() {
			m_loading = false;
			if (m_listener != null) {
				m_listener.melsadexVideoDidFailLoading(new MelsadexError("No fill"));
			}
		}
	};

	private MelsadexVideo(MelsadexVideoEventListener listener) {
		m_listener = listener;
	}

	public void load() {
		m_loading = true;
		m_handler.post(m_fail);
	}

	public boolean isLoading() {
		return m_loading;
	}

	// Nothing is ever loaded.
	public boolean isLoaded() {
		return false;
	}

	public void reset() {
		m_handler.removeCallbacks(m_fail);
		m_loading = false;
	}

	public void webviewNotifyLoad() {
	}

	public static class MelsadexVideoBuilder {
		private MelsadexVideoEventListener m_listener;

		public MelsadexVideoBuilder(Activity activity, String pid) {
		}

		public MelsadexVideoBuilder viewGroup(ViewGroup viewGroup) {
			return this;
		}

		public MelsadexVideoBuilder containerType(MelsadexContainerType type) {
			return this;
		}

		public MelsadexVideoBuilder configuration(MelsadexConfiguration configuration) {
			return this;
		}

		public MelsadexVideoBuilder webViewClient(WebViewClient client) {
			return this;
		}

		public MelsadexVideoBuilder eventListener(MelsadexVideoEventListener listener) {
			m_listener = listener;
			return this;
		}

		public MelsadexVideoBuilder insertionParent(View parent) {
			return this;
		}

		public MelsadexVideo build() {
			return new MelsadexVideo(m_listener);
		}
	}
}
