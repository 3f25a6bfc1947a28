// Stand-in for the Outbrain SDK's OBRecommendationsResponse: the recommendations served, here always none.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;

public final class OBRecommendationsResponse {
	private final ArrayList<OBRecommendation> m_all = new ArrayList<OBRecommendation>();

	public ArrayList<OBRecommendation> getAll() {
		return m_all;
	}

	public OBRecommendation get(int index) {
		return m_all.get(index);
	}
}
