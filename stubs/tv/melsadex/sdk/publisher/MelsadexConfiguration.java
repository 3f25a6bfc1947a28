// Stand-in for the Melsadex video-ad SDK's publisher MelsadexConfiguration: the settings of a video slot.
package tv.melsadex.sdk.publisher;

public class MelsadexConfiguration {
	public String webViewSelector;
	public boolean disableChromeCustomTab;
}
