// Stand-in for the Melsadex video-ad SDK's publisher MelsadexVideoEventListener: callbacks of a video slot.
package tv.melsadex.sdk.publisher;

public interface MelsadexVideoEventListener {
	void melsadexVideoWillLoad();

	void melsadexVideoDidLoad();

	void melsadexVideoDidFailLoading(MelsadexError error);

	void melsadexVideoWillStop();

	void melsadexVideoDidStart();

	void melsadexVideoDidStop();

	void melsadexVideoDidResume();

	void melsadexVideoDidPause();

	void melsadexVideoDidMute();

	void melsadexVideoDidUnmute();

	void melsadexVideoDidOpenInternalBrowser();

	void melsadexVideoDidClickBrowserClose();

	void melsadexVideoWillTakerOverFullScreen();

	void melsadexVideoDidTakeOverFullScreen();

	void melsadexVideoWillDismissFullscreen();

	void melsadexVideoDidDismissFullscreen();

	void melsadexVideoSkipButtonTapped();

	void melsadexVideoWillExpand();

	void melsadexVideoDidExpand();

	void melsadexVideoWillCollapse();

	void melsadexVideoDidCollapse();

	void melsadexVideoNoSlotAvailable();
}
