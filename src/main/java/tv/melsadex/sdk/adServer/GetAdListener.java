/*
 * Callback pair for an ad request: a loaded AdContentData, or a MelsadexError.
 */
package tv.melsadex.sdk.adServer;

import tv.melsadex.sdk.adServer.adData.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexError;

public interface GetAdListener {

    void onAdLoaded(AdContentData adContentData);
    void onError(MelsadexError error);
}
