package com.google.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.ext.graphics.BitmapDecoder;
import android.ext.graphics.BitmapFactory;
import android.ext.util.Config;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;

/**
 * Plays a YouTube video in a web view (YouTube IFrame player) and returns RESULT_OK once the video ended.
 * Loading the class registers the decoder of the "youtube://<video id>" images (video thumbnails).
 */
public class YouTubeActivity extends Activity {

	private static final String EXTRA_VIDEO_ID = "youtube.intent.extra.VIDEO_ID";

	static {
		BitmapFactory.addDecoder(new BitmapDecoder() {
			@Override
			public boolean accept(String url) {
				return url.startsWith("youtube://");
			}

			@Override
			public Bitmap decodeUrl(Context context, String url) throws IOException {
				String thumbnail = "https://img.youtube.com/vi/" + getVideoId(url.substring(10)) + "/hqdefault.jpg";
				return new BitmapFactory.HttpDecoder().decodeUrl(context, thumbnail);
			}
		});
	}

	private WebView m_webview;

	/**
	 * Intent playing a video, given by its id or its link (watch?v=, youtu.be/, embed/); null without video.
	 */
	public static Intent createPlayVideoIntent(Context context, String video) {
		if (video == null) {
			return null;
		}
		Intent intent = new Intent(context, YouTubeActivity.class);
		intent.putExtra(EXTRA_VIDEO_ID, getVideoId(video));
		return intent;
	}

	private static String getVideoId(String video) {
		String id = video;
		if (video.contains("://")) {
			Uri uri = Uri.parse(video);
			id = uri.getQueryParameter("v");
			if (id == null) {
				id = uri.getLastPathSegment();
			}
		}
		// Keeping only letters, digits, '_' and '-' keeps quotes and markup out of the id that
		// getHtml inserts into the script. A link without an id gives an empty string.
		return id != null ? id.replaceAll("[^A-Za-z0-9_-]", "") : "";
	}

	private static String getHtml(String videoId) {
		// onStateChange data 0 is the player's ended state, which calls onEnded through the Player
		// bridge.
		return "<html><body style=\"margin:0;background:#000\"><div id=\"player\"></div>"
				+ "<script src=\"https://www.youtube.com/iframe_api\"></script>"
				+ "<script>function onYouTubeIframeAPIReady() {"
				+ "new YT.Player('player', {width: '100%', height: '100%', videoId: '" + videoId + "',"
				+ " playerVars: {autoplay: 1, playsinline: 1},"
				+ " events: {onStateChange: function(e) { if (e.data == 0) Player.onEnded(); }}});"
				+ "}</script></body></html>";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_webview = new WebView(this);
		m_webview.setBackgroundColor(Color.BLACK);
		m_webview.getSettings().setJavaScriptEnabled(true);
		if (Config.API_LEVEL >= 17) {
			// Lets autoplay start without a tap; this setting exists only from API 17.
			m_webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		m_webview.setWebChromeClient(new WebChromeClient());
		// The name "Player" must match the name the page script calls.
		m_webview.addJavascriptInterface(this, "Player");
		setContentView(m_webview);
		String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
		m_webview.loadDataWithBaseURL("https://www.youtube.com", getHtml(videoId != null ? videoId : ""), "text/html", "utf-8", null);
	}

	@JavascriptInterface
	public void onEnded() {
		// Bridge calls arrive on a WebView background thread, so setting the result and finishing
		// are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_webview.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_webview.onResume();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown runs.
		m_webview.destroy();
		super.onDestroy();
	}
}
