/*
 * Plugs an in-read video player into the article web views that WebTextView creates. A static
 * initializer installs a factory that builds MelsadexWebView instances. Their loadDataWithBaseURL
 * turns the second paragraph tag into a slot marked with the selector class. attach builds one
 * MelsadexVideo per web view, keeps it as a view tag and loads it, and detach or the factory's
 * destroy reset it. A shared static counter is refilled by resetCapping and lowered on each video
 * start, and isCapping reports true at zero or off Wi-Fi.
 */
package com.solvarex.appygeekchina.advert;

import android.app.Activity;
import android.content.Context;
import android.ext.net.NetworkUtils;
import android.ext.widget.WebTextView;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;

import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexContainerType;
import tv.melsadex.sdk.publisher.MelsadexError;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.publisher.MelsadexVideo;
import tv.melsadex.sdk.publisher.MelsadexVideoEventListener;

public final class MelsadexAdvertView {
    static {
        // Runs once, when the class is first used, so only web views created after that point come
        // from this factory.
        WebTextView.setWebViewFactory(new MelsadexWebViewFactory());
    }

    // ======================================== STATIC METHODS ========================================
	
    public static void getDefaultParams(String[] params, int type) {
        // Writes the publisher id into the first slot of a caller-supplied array of at least two
        // entries and sets the second to null; type does not change the result.
        params[0] = "27695";
        params[1] = null;
    }
    
    public static boolean isCapping() {
    	// m_count starts at 0, so capping is reported until resetCapping has run; when the device
    	// is not on Wi-Fi, capping is reported whatever the count.
    	if ((m_count == 0) || !NetworkUtils.isWifi()) { // Capping active
    		Log.d(LOG_TAG, "skip()");
    		return true;
    	}
    	return false;
    }
    
    public static void resetCapping() {
    	// Refills the number of allowed video starts from the CMS setting; each
    	// melsadexVideoDidStart then lowers it by one.
    	m_count = API.getInt("melsadex_capping");
    }
    
    public static void attach(WebTextView view, String pid) {
    	// Only web views made by MelsadexWebViewFactory can hold a player; with any other first
    	// child, attach does nothing.
    	if (view.getChildAt(0) instanceof MelsadexWebView) {
	    	MelsadexWebView webview = (MelsadexWebView) view.findViewById(R.id.melsadex_webview);
	    	// The player is kept as a tag on the web view, so repeated attach calls reuse one
	    	// player instead of building another.
	    	MelsadexVideo video = (MelsadexVideo) webview.getTag(R.id.melsadex_video);
	    	if (video == null) {
		    	MelsadexConfiguration config = new MelsadexConfiguration();
		        // The player finds its slot through the same class selector that
		        // loadDataWithBaseURL writes into the page.
		        config.webViewSelector = webview.getSelector();
		        config.disableChromeCustomTab = true;
		        Log.d(LOG_TAG, "build()");
		    	// The cast needs the WebTextView's context to be an Activity. The client captured
		    	// by setWebViewClient and this view's listener are handed over, so player events
		    	// feed back into the full-screen, browser and capping state.
		    	video = new MelsadexVideo.MelsadexVideoBuilder((Activity) view.getContext(), pid)
		                    .viewGroup(webview)
		                    .containerType(MelsadexContainerType.inRead)
		                    .configuration(config)
		                    .webViewClient(webview.getWebViewClient())
		                    .eventListener(webview.getEventListener())
		                    .insertionParent(view) 
		                    .build();
		    	// Stored before load() so that a later attach or detach finds the player even
		    	// while it is still loading.
		    	webview.setTag(R.id.melsadex_video, video);
		        Log.d(LOG_TAG, "load()");
		    	video.load();
	    	}
	    	else if (!video.isLoading() && !video.isLoaded()) { // Failed before
	    		Log.d(LOG_TAG, "load()");
	    		video.load();
	    	}
    	}
    }
    
    public static void detach(WebTextView view) {
    	if (view.getChildAt(0) instanceof MelsadexWebView) {
	    	MelsadexWebView webview = (MelsadexWebView) view.findViewById(R.id.melsadex_webview);
	    	MelsadexVideo video = (MelsadexVideo) webview.getTag(R.id.melsadex_video);
	    	// Skips the reset while the player is full screen or its internal browser is open, so
	    	// detaching does not tear down what the user is viewing.
	    	if ((video != null) && !webview.isFullScreen() && !webview.isBrowserOpened()) {
	    		Log.d(LOG_TAG, "reset()");
	    		video.reset();
	    	}
    	}
    }

    // ==================== PRIVATE ====================

    private MelsadexAdvertView() {
        // Ignore
    }
    
    private static void updateCapping() {
    	m_count--;
    }
    
    /**
     * Installed by the static initializer; WebTextView calls it for each web view it creates and
     * destroys.
     */
    private static class MelsadexWebViewFactory extends WebTextView.WebViewFactory {
        @Override
        public WebView createWebView(Context context) {
            MelsadexWebView webview = new MelsadexWebView(context);
            // The fixed id lets attach and detach find this view with findViewById.
            webview.setId(R.id.melsadex_webview);
            return webview;
        }

        @Override
        public void destroyWebView(WebView webview) {
        	// Resets the cached player before the web view is destroyed, so the player is not left
        	// bound to a dead view.
        	MelsadexVideo video = (MelsadexVideo) webview.getTag(R.id.melsadex_video);
        	if (video != null) {
        		Log.d(LOG_TAG, "reset()");
                video.reset();
        	}
            webview.destroy();
        }
    }
    
    /**
     * Web view that remembers its WebViewClient, owns one event listener for its whole life, and
     * tracks the full-screen and internal-browser flags that the listener sets.
     */
    private static class MelsadexWebView extends MelsadexObservableWebView {
        private MelsadexVideoEventListener m_listener;
        private WebViewClient m_client;
        private boolean m_fullscreen;
        private boolean m_browser;

        public MelsadexWebView(Context context) {
            super(context);
            m_listener = new MelsadexEventListener(this);
        }

        @Override
        public void setWebViewClient(WebViewClient client) {
            // Kept because getWebViewClient returns this field, and attach passes it to the player
            // builder.
            m_client = client;
            super.setWebViewClient(client);
        }

        @Override
        public WebViewClient getWebViewClient() {
            return m_client;
        }

        @Override
        public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        	// New content replaces the old slot, so an existing player is reset and told that a
        	// load is coming before the page is swapped.
        	MelsadexVideo video = (MelsadexVideo) getTag(R.id.melsadex_video);
        	if (video != null) {
        		Log.d(LOG_TAG, "reset()");
                video.reset();
            	Log.d(LOG_TAG, "webviewNotifyLoad()");
            	video.webviewNotifyLoad();
        	}
        	
            String HTML_ADVERTISING = "<p class=\"melsadex_video\">";
            // Index 1 targets the second "<p>". For example, "<p>a</p><p>b</p>" becomes "<p>a</p>"
            // followed by the marked paragraph with "b". With fewer than two paragraphs the data
            // is unchanged.
            data = replace(data, 1, "<p>", HTML_ADVERTISING); // One per request max
            // Checks for the class name without the dot, so incoming data that already contains
            // that text also suppresses the warning.
            if (!data.contains("melsadex_video")) {
                Log.w(LOG_TAG, "No slot inserted");
            }
            Log.d(LOG_TAG, "loadDataWithBaseURL()");
            // Every page gets the same fixed base URL; the baseUrl argument is not passed on to
            // the superclass.
            super.loadDataWithBaseURL("http://foo.bar/", data, mimeType, encoding, historyUrl);
        }

        public String getSelector() {
            // Must match the class written into HTML_ADVERTISING, with a leading dot so it works
            // as a CSS selector.
            return ".melsadex_video";
        }

        public void setFullScreen(boolean fullscreen) {
        	m_fullscreen = fullscreen;
        }
        
        public boolean isFullScreen() {
            return m_fullscreen;
        }

        public void setBrowserOpened(boolean opened) {
        	m_browser = opened;
        }
        
        public boolean isBrowserOpened() {
            return m_browser;
        }
        
        public MelsadexVideoEventListener getEventListener() {
        	return m_listener;
        }
    }

    /**
     * Turns player events into state: a start lowers the shared capping counter, and the
     * full-screen and internal-browser events toggle the flags on the owning web view that detach
     * checks.
     */
    private static class MelsadexEventListener extends SimpleMelsadexVideoEventListener {
        private MelsadexWebView m_webview;

        public MelsadexEventListener(MelsadexWebView webview) {
            m_webview = webview;
        }

        @Override
		public void melsadexVideoDidStart() {
            // Only actual starts are counted, so a video that fails before it plays does not use
            // up the cap.
            updateCapping(); // Not WillStart
		}
        
        @Override
        public void melsadexVideoWillTakerOverFullScreen() {
            m_webview.setFullScreen(true);
        }

        @Override
        public void melsadexVideoDidDismissFullscreen() {
            m_webview.setFullScreen(false);
        }

        @Override
		public void melsadexVideoDidOpenInternalBrowser() {
        	m_webview.setBrowserOpened(true);
		}

        @Override
		public void melsadexVideoDidClickBrowserClose() {
        	m_webview.setBrowserOpened(false);
		}
    }
    
    /**
     * Empty implementation of every callback, so subclasses override only the events they need.
     */
    private static class SimpleMelsadexVideoEventListener implements MelsadexVideoEventListener {
        @Override
		public void melsadexVideoWillLoad() {
		}
        
        @Override
		public void melsadexVideoDidLoad() {
		}

        @Override
		public void melsadexVideoDidFailLoading(MelsadexError error) {
		}

        @Override
		public void melsadexVideoWillStop() {
		}

        @Override
		public void melsadexVideoDidStart() {
		}

        @Override
		public void melsadexVideoDidStop() {
		}

        @Override
		public void melsadexVideoDidResume() {
		}

        @Override
		public void melsadexVideoDidPause() {
		}

        @Override
		public void melsadexVideoDidMute() {
		}

        @Override
		public void melsadexVideoDidUnmute() {
		}

        @Override
		public void melsadexVideoDidOpenInternalBrowser() {
		}

        @Override
		public void melsadexVideoDidClickBrowserClose() {
		}

        @Override
		public void melsadexVideoWillTakerOverFullScreen() {
		}

        @Override
		public void melsadexVideoDidTakeOverFullScreen() {
		}

        @Override
		public void melsadexVideoWillDismissFullscreen() {
		}

        @Override
		public void melsadexVideoDidDismissFullscreen() {
		}

        @Override
		public void melsadexVideoSkipButtonTapped() {
		}

        @Override
		public void melsadexVideoWillExpand() {
		}

        @Override
		public void melsadexVideoDidExpand() {
		}

        @Override
		public void melsadexVideoWillCollapse() {
		}

        @Override
		public void melsadexVideoDidCollapse() {
		}

        @Override
		public void melsadexVideoNoSlotAvailable() {
		}
    }

    // ======================================== UTILS ========================================

    // Replaces the occurrence of target at the given zero-based index, if any
    private static String replace(String text, int index, String target, String replacement) {
        // The empty loop moves idx to the next occurrence index+1 times and stops early with -1 if
        // there are too few. For example, target "<p>" in "<p>x<p>y" with index 1 finds 0, then 4.
        int idx = -1;
        for (int i = 0; (i <= index) && ((idx = text.indexOf(target, idx + 1)) != -1); i++) {
        }
        if (idx != -1) {
            // Splices the replacement over exactly target.length() characters starting at idx.
            text = text.substring(0, idx) + replacement + text.substring(idx + target.length());
        }
        return text;
    }

    // ======================================== MEMBERS ========================================
    
    private static final String LOG_TAG = "melsadex#MelsadexAdvertView";
    
    /**
     * Static, so one count is shared by every player in the process.
     */
    private static int m_count = 0;
}
