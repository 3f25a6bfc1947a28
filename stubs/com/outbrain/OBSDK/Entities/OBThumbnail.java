// Stand-in for the Outbrain SDK's thumbnail of a recommendation.
package com.outbrain.OBSDK.Entities;

public interface OBThumbnail {
	String getUrl();
}
