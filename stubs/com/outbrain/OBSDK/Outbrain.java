// Stand-in for the Outbrain SDK's Outbrain: fetches nothing and answers with no recommendations (no fill).
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;

public final class Outbrain {

	private Outbrain() {
	}

	public static void register(Context context) {
	}

	public static void fetchRecommendations(OBRequest request, final RecommendationsListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onOutbrainRecommendationsSuccess(new OBRecommendationsResponse());
				}
			});
		}
	}

	// Registers nothing; the recommendation's own address is the one to open.
	public static String getOriginalContentURLAndRegisterClick(OBRecommendation recommendation) {
		return recommendation.getUrl();
	}
}
