// Stand-in for the Outbrain SDK's OBRequest: the page and widget recommendations are asked for.
package com.outbrain.OBSDK.FetchRecommendations;

public final class OBRequest {

	public OBRequest(String url, String widgetId) {
	}
}
