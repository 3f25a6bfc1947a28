/*
 * Callbacks AdContentData.init uses to report the start, failure or success of loading.
 */
package tv.melsadex.sdk.adServer.adData;

import tv.melsadex.sdk.publisher.MelsadexError;

public interface AdContentDataInitListener {

    void onInitStart();
    void onInitError(MelsadexError error);
    void onInitSuccess();

}
