// Stand-in for the Melsadex video-ad SDK's publisher MelsadexObservableWebView: a plain WebView.
package tv.melsadex.sdk.publisher;

import android.content.Context;
import android.webkit.WebView;

public class MelsadexObservableWebView extends WebView {

	public MelsadexObservableWebView(Context context) {
		super(context);
	}
}
