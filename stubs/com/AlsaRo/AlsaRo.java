// Stand-in for the Mocean (MAST) SDK's ad view com.AlsaRo.AlsaRo: an empty view that loads nothing and reports the download error (no fill) through its delegate's download handler.
package com.AlsaRo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AlsaRo extends FrameLayout {
	private final MASTAdDelegate m_adDelegate = new MASTAdDelegate();

	public AlsaRo(Context context, boolean interstitial) {
		super(context);
	}

	public void setZone(int zone) {
	}

	public MASTAdDelegate getAdDelegate() {
		return m_adDelegate;
	}

	public void update() {
		final MASTAdDelegate.AdDownloadEventHandler handler = m_adDelegate.getAdDownloadHandler();
		if (handler != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					handler.onDownloadError(AlsaRo.this, "No ad");
				}
			});
		}
	}

	public void showInterstitial() {
	}
}
