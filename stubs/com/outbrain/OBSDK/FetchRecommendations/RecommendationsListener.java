// Stand-in for the Outbrain SDK's RecommendationsListener: result of a fetch.
package com.outbrain.OBSDK.FetchRecommendations;

import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {
	void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendations);

	void onOutbrainRecommendationsFailure(Exception e);
}
