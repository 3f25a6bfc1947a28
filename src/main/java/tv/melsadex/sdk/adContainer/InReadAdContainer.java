/*
 * In-read container built on ExpandableAdContainer that only changes how new ad content is taken.
 * It installs a layout listener on the content view and binds the view at once unless the
 * container is still waiting for its web view.
 */
package tv.melsadex.sdk.adContainer;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;

public class InReadAdContainer extends ExpandableAdContainer {

  public InReadAdContainer(Context context, AdContainerCallbacks callbacks, ViewGroup blackView,
      MelsadexConfiguration melsadexConfiguration, WebViewClient webViewClient, ViewGroup topContainer,
      ViewGroup bottomContainer) {
    super(context, callbacks, blackView, melsadexConfiguration, webViewClient, topContainer,
        bottomContainer);
  }

  @Override public void setAdContent(AdContent adContent) {
    ConsoleLog.v("InReadAdContainer", "setAdContent InReadAdContainer");
    // An expanded container is reset first so the new content starts from a collapsed, empty
    // state.
    if (expanded) {
      resetAdContainer();
    }

    super.setAdContent(adContent);

    adContentView.setLayoutListener(this, true);

    if (containerType != AdContainerType.AdContainerWebView || viewReady) {
      setAdContentView();
    }
  }
}
