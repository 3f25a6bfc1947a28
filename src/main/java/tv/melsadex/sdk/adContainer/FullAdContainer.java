/*
 * Abstract base for full ad containers that only passes its context, callbacks and configuration
 * on to AdContainer.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;

import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public abstract class FullAdContainer extends AdContainer {

  protected FullAdContainer(Context context, AdContainerCallbacks adContainerCallbacks,
      MelsadexConfiguration melsadexConfiguration) {
    super(context, adContainerCallbacks, melsadexConfiguration);
  }
}
