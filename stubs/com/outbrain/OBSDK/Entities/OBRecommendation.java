// Stand-in for the Outbrain SDK's OBRecommendation: one recommended article. None is ever served.
package com.outbrain.OBSDK.Entities;

public interface OBRecommendation {
	String getContent();

	String getSourceName();

	String getUrl();

	OBThumbnail getThumbnail();
}
