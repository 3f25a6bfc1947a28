// Stand-in for the Melsadex video-ad SDK's publisher MelsadexContainerType: where the video is placed.
package tv.melsadex.sdk.publisher;

public enum MelsadexContainerType {
	inRead
}
