/*
 * Plays a news video full-screen and moves on to the next one when playback completes. onCreate
 * takes the tag, list index and news item from the args array and wires the player's controller,
 * click, completion and error callbacks to this activity. startVideo then decides whether a
 * preroll affiliation or a video interstitial runs before playVideo. On completion, withNextVideo
 * fetches the following item once and caches it in m_next, and showNextVideo shows a preview card
 * whose five-second countdown leads into startNextVideo. The static m_count, shared by all
 * instances, throttles preroll requests through isCapping and resetCapping.
 */
package com.solvarex.appygeekchina;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.ext.net.NetworkUtils;
import android.ext.os.AsyncTask;
import android.ext.os.ParcelableReference;
import android.ext.preference.Preferences;
import android.ext.support.ConfigurationCompat;
import android.ext.text.format.DateUtils;
import android.ext.util.Log;
import android.ext.view.animation.AnimationUtils;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.widget.VideoController;
import com.solvarex.appygeekchina.widget.VideoPlayer;

import java.util.ArrayList;

public class VideoActivity extends BaseActivity implements BaseActivity.NewsObserver, VideoController.OnVisibilityChangeListener, VideoPlayer.OnCompletionListener, VideoPlayer.OnErrorListener {

	/**
	 * Number of upcoming isCapping calls that skip ads. resetCapping sets it to the
	 * "preroll_capping" value minus one, so a value of 3 makes the next two checks skip before ads
	 * are tried again.
	 */
	private static int m_count = 0;

	private VideoPlayer m_player;
	/**
	 * Optional saved player state from the fourth arg. startVideo applies it once and then clears
	 * it, and while it is set no ads are started.
	 */
	private Bundle m_state;

	private News m_news;
	private Tag m_tag;

	/**
	 * m_index is the list position used to build the flow index when fetching the next item. m_pos
	 * counts how many videos have been advanced and is passed to Stats.onOpenVideo.
	 */
	private int m_index;
	private int m_pos;

	/**
	 * Cached next item. It is reset to null on each advance so that the next lookup is made
	 * relative to the new m_news.
	 */
	private News m_next;

	@Override
	protected void onCreate(Bundle state, Object[] args) {
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		// args must hold at least three entries. The index is unboxed from an Integer, so a null
		// entry there would throw.
		m_tag = (Tag) args[0];
		m_index = (Integer) args[1];
		m_news = (News) args[2];

		setContentView(R.layout.video);

		m_player = (VideoPlayer) findViewById(R.id.player);
		m_player.getVideoController().setOnVisibilityChangeListener(this);
		// Play/pause and next taps are routed to this activity's onClick, and the previous button
		// gets no listener.
		m_player.getVideoController().setPlayPauseListeners(this, null);
		m_player.getVideoController().setPrevNextListeners(null, this);
		m_player.setOnClickListener(this);
		m_player.setOnCompletionListener(this);
		m_player.setOnErrorListener(this);
		// This must be assigned before startVideo below, which reads it both for ad gating and for
		// state restore.
		m_state = (args.length > 3) ? (Bundle) args[3] : null;

		findViewById(R.id.rate).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);

		setNavigationBarVisibility(false);

		fitsSystemWindows(findViewById(R.id.action_bar_), m_player.getVideoController());

		setupActions();
		startVideo();
		registerNewsObserver(this);
	}

	@Override
	protected void onPause() {
		pauseVideo();
		super.onPause();
	}

	@Override
	protected void onResume(boolean restart) {
		setupActions();
		super.onResume(restart);
	}

	@Override
	protected void onDestroy() {
		unregisterNewsObserver(this);
		stopVideo();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// Passing reset=true clears both bars' padding before it is applied again for the new
		// configuration.
		fitsSystemWindows(findViewById(R.id.action_bar_), m_player.getVideoController(), true);
		m_player.onConfigurationChanged(config);
		setupActions();
	}

	private void fitsSystemWindows(View actionBar, View bottomBar, boolean reset) {
		if (reset) {
			actionBar.setPadding(0, 0, 0, 0);
			bottomBar.setPadding(0, 0, 0, 0);
		}
		fitsSystemWindows(actionBar, bottomBar);
	}

	/**
	 * Rebuilds the rate, save and share buttons from m_news and the current orientation. It is
	 * called again on resume, on configuration change, after a save toggle and when switching to
	 * the next video.
	 */
	private void setupActions() {
		setupAction(R.id.rate, R.string.options_rate, R.drawable.ic_btn_rate, m_news.isRateable(m_tag));
		setupAction(R.id.save, R.string.options_save, isSavedNews(m_news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save, m_news.isSaveable(m_tag));
		setupAction(R.id.share, R.string.share_video, R.drawable.ic_btn_share, m_news.isShareable(m_tag));
	}

	private void setupAction(int id, int labelId, int iconId, boolean enabled) {
		TextView text = (TextView) findViewById(id);
		// In portrait the current label moves into a long-press tooltip and only the icon shows.
		// In landscape the label is restored from labelId and the long-press handler is removed.
		if (!isLandscape()) {
			setTooltip(text, text.getText().toString());
			text.setText(null);
			text.setCompoundDrawablePadding(0);
		} else {
			text.setOnLongClickListener(null);
			text.setText(getString(labelId));
			text.setCompoundDrawablePadding(dip(4));
		}
		text.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		text.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	private void setTooltip(View view, final String text) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showTooltip(view, text);
				return true;
			}
		});
	}

	/**
	 * Wraps arg in a ParcelableReference under the "arg0" extra and uses request code 1234, which
	 * onActivityResult matches.
	 */
	private void startActivityForResult(Class activityClass, Object arg) {
		Intent intent = new Intent(this, activityClass);
		intent.putExtra("arg0", new ParcelableReference(this, arg));
		startActivityForResult(intent, 1234);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1234:
				// RESULT_OK (-1) and -2 both resume playback, while RESULT_CANCELED (0) closes the
				// player.
				switch (resultCode) {
					case -1:
						playVideo();
						break;
					case 0:
						finish();
						break;
					case -2:
						playVideo();
						break;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * While m_count is positive, this consumes one skip and returns true. With m_count at 2, two
	 * calls return true and the third returns false.
	 */
	public static boolean isCapping() {
		if (m_count > 0) {
			Log.d("Skipped preroll request!");
			m_count--;
			return true;
		}
		return false;
	}

	public static void resetCapping() {
		m_count = API.getInt("preroll_capping") - 1;
	}

	public static boolean canAutoplay(Context context) {
		// Defaults to "wifi" when unset. Any unrecognised value falls into the default branch
		// shared with "never" and returns false.
		String autoplay = Preferences.getSharedPreferences(context).getString("autoplay", "wifi");
		switch (autoplay) {
			default:
			case "never":
				return false;
			case "always":
				return NetworkUtils.isConnected();
			case "wifi":
				return NetworkUtils.isWifi();
		}
	}

	/**
	 * Returns false when no "Preroll" advert passes the filter, otherwise whatever
	 * setupAffiliation returns. When the affiliation finishes, the listener clears it and shows
	 * the player. On failure it tries an interstitial and plays the video only if none was
	 * started.
	 */
	private boolean startPreroll() {
		final ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "Preroll");
		if (adverts.size() == 0) {
			return false;
		} else {
			AffiliationListener listener = new AffiliationListener() {
				@Override
				public void onResult(boolean success) {
					setupAffiliation(m_player, m_player.getId(), null, null);
					m_player.setVisibility(View.VISIBLE);

					boolean showAd = false;
					if (!success) {
						showAd = startInterstitial();
					}
					if (!showAd) {
						playVideo();
					}
				}
			};
			return setupAffiliation(m_player, m_player.getId(), adverts, m_news, listener);
		}
	}

	private boolean startInterstitial() {
		final ArrayList<Advert> adverts = API.filterAdverts(this, m_news.adverts, "VideoInterstitial");
		if (adverts.size() == 0) {
			return false;
		} else {
			// Playback resumes in onActivityResult once this activity returns with request code
			// 1234.
			startActivityForResult(InterstitialActivity.class, adverts);
			return true;
		}
	}

	private void startVideo() {
		if (!m_news.isVideo()) {
			showErrorMessage(getString(android.R.string.VideoView_error_text_unknown), true);
		} else {
			readNews(m_news, m_tag);
			Stats.onOpenVideo(m_news, m_tag, m_pos, true);

			boolean showAd = false;
			// Ads are tried only for non-premium users on a fresh start. Because &&
			// short-circuits, premium users never consume a capping skip. If no ad starts,
			// playback begins immediately.
			if (!isPremium() && !isCapping()) {
				if (m_state == null) {
					showAd = startPreroll();
					if (!showAd) {
						showAd = startInterstitial();
					}
				}
			}
			if (!showAd) {
				playVideo();
			}
			// The state is restored after the start decision and then dropped, so later calls for
			// following videos neither restore it nor skip ads because of it.
			if (m_state != null) {
				m_player.onRestoreInstanceState(m_state);
				m_state = null;
			}
		}
	}

	private void playVideo() {
		// Always plays the first media entry, so medias must be non-empty for video items.
		m_player.start(m_news.medias.get(0).link, m_news.medias.get(0).url);
	}

	private void pauseVideo() {
		m_player.pause();
	}

	private void restartVideo() {
		m_player.restart();
	}

	private void stopVideo() {
		m_player.stop();
	}

	private void showController() {
		m_player.getVideoController().show();
	}

	private void hideController() {
		m_player.getVideoController().hide();
	}

	private void toggleController() {
		m_player.getVideoController().toggle();
	}

	private void showProgress() {
		m_player.showProgress();
	}

	@Override
	protected void onSystemUiVisibilityChange(int visibility) {
		// Keeps the controller in step with the system bars. Checking isShowing first avoids
		// re-showing or re-hiding a controller that is already in that state.
		boolean showing = m_player.getVideoController().isShowing();
		if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
			setActionBarVisibility(true);
			if (!showing) {
				showController();
			}
		} else {
			setActionBarVisibility(false);
			if (showing) {
				hideController();
			}
		}
	}

	@Override
	public void onVisibilityChanged(View view, int visibity) {
		// Controller visibility drives the navigation bar, which in turn reaches
		// onSystemUiVisibilityChange.
		setNavigationBarVisibility(visibity == View.VISIBLE);
	}

	@Override
	public void onCompletion() {
		Stats.onVideoCompleted(m_news, true);
		showNextVideo();
	}

	@Override
	public void onError(String msg) {
		showErrorMessage(msg, true);
	}

	@Override
	protected boolean onClick(int id) {
		switch (id) {
			case R.id.rate:
				if (m_news != null) {
					pauseVideo();
					startActivity(MoodsActivity.class, new Object[] { m_news, true });
				}
				return true;
			case R.id.save:
				if (m_news != null) {
					toggleSavedNews(m_news, new Runnable() {
						@Override
						public void run() {
							setupActions();
						}
					});
				}
				return true;
			case R.id.share:
				if (m_news != null) {
					pauseVideo();
					startActivity(ShareActivity.class, new Object[] { m_news, 0, true });
				}
				return true;
			case R.id.play:
				// Replays the current video and removes the next-video card without animation.
				hideNextVideo(false);
				restartVideo();
				return true;
			case R.id.player:
				// Tapping the player while the card is up fades the card out. This stops the
				// countdown, because each tick checks isShowingNextVideo.
				if (isShowingNextVideo()) {
					hideNextVideo(true);
				} else {
					toggleController();
				}
				return true;
			case R.id.dialog:
				// Taps on the card's backdrop are consumed without any action.
				return true;
			case R.id.dialog_content:
			// Reached by tapping the preview, by the next button, or when the countdown hits zero.
			// It stops the current video, shows progress and then loads the next item.
			case R.id.next:
				stopVideo();
				hideNextVideo(false);
				showProgress();
				startNextVideo();
				return true;
			default:
				return false;
		}
	}

	private int computePreviewWidth() {
		int st = ConfigurationCompat.smallestScreenWidthDp(this);
		// Preview width is 80% of the smallest screen width: for example, dip(360) = 720 gives 720
		// * 80 / 100 = 576.
		return dip(st) * 80 / 100; // in pixels.
	}

	private int computePreviewHeight() {
		int w = getResources().getDimensionPixelSize(R.dimen.video_preview_width);
		int h = getResources().getDimensionPixelSize(R.dimen.video_preview_height);

		int pw = computePreviewWidth();
		// Keeps the aspect ratio of the preview dimens. For example, w=320, h=180 and pw=576 give
		// 180 * 576 / 320 = 324. Multiplying before dividing keeps integer precision.
		return h * pw / w;
	}

	private void populateView(View view, News n) {
		int w = computePreviewWidth();
		int h = computePreviewHeight();

		view.getLayoutParams().width = w;
		view.getLayoutParams().height = h;
		view.setOnClickListener(this);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(this, n, 32));

		TextView provider = (TextView) view.findViewById(R.id.provider);
		provider.setText(n.provName);

		TextView date = (TextView) view.findViewById(R.id.date);
		date.setText(DateUtils.getRelativeTimeSpanString(this, n.pubDate, API.currentTimeMillis()));

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(n.title);
		TextViewUtils.setTextLocale(title, n.locale);

		ImageView img = (ImageView) view.findViewById(R.id.img);
		String url = API.getImageUrl(this, n.medias.get(0).url, w, h, 34);
		ImageViewUtils.setImageBitmap(img, url);

		// Shows only the play overlay on the card, hiding the mood and rates views.
		view.findViewById(R.id.mood).setVisibility(View.GONE);
		view.findViewById(R.id.rates).setVisibility(View.GONE);
		view.findViewById(R.id.play).setVisibility(View.VISIBLE);
	}

	private void showNextVideo() {
		withNextVideo(new Task() {
			@Override
			public void run(News n) {
				// With no next video the card is not shown, and the activity stays on the finished
				// video.
				if (n != null) {
					final View view = findViewById(R.id.dialog);
					populateView(view.findViewById(R.id.dialog_content), n);
					view.setOnClickListener(VideoActivity.this);
					scheduleNextVideo(view, 5);
					AnimationUtils.fadeIn(view);
				}
			}
		});
	}

	private void hideNextVideo(boolean animate) {
		View view = findViewById(R.id.dialog);
		if (animate) {
			AnimationUtils.fadeOut(view);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void startNextVideo() {
		withNextVideo(new Task() {
			@Override
			public void run(News n) {
				// If there is no next video, the activity closes. Otherwise it swaps in the new
				// item, bumps m_pos and restarts the whole startVideo flow, including the ad
				// checks.
				if (n == null) {
					finish();
				} else {
					m_news = n;
					m_pos++;
					m_next = null;
					setupActions();
					startVideo();
				}
			}
		});
	}

	private boolean isShowingNextVideo() {
		View view = findViewById(R.id.dialog);
		return view.getVisibility() == View.VISIBLE;
	}

	private void withNextVideo(final Task task) {
		// A cached item runs the task synchronously, and any exception it throws is logged and
		// shown as a toast.
		if (m_next != null) {
			try {
				task.run(m_next);
			} catch (Exception e) {
				Log.e(e);
				makeToast(Log.getThrowableString(e));
			}
		} else {
			new AsyncTask<News>(this) {

				private Throwable m_error;

				@Override
				@SuppressWarnings("synthetic-access")
				protected void doInBackground() throws Exception {
					try {
						// For these two tag ids the next item is found by scanning a list for the
						// first later video. For other tags the flow is asked for a single item at
						// a derived index.
						if (m_tag.id == -1002) {
							ArrayList<News> news = getSavedNews();
							publishProgress(findNextVideo(news, m_news));
						} else if (m_tag.id == -1015) {
							ArrayList<News> news = API.getFlow(VideoActivity.this, m_tag, 1, m_news.id, Integer.MAX_VALUE, false);
							publishProgress(findNextVideo(news, m_news));
						} else {
							int n = 256;
							// Sets bit 256 on the magnitude of the index and keeps its sign. For
							// example, 3 becomes 259, -3 becomes -259, and 300 stays 300 because
							// that bit is already set.
							int i = (m_index < 0) ? -(-m_index | n) : (m_index | n);
							int c = 1;

							ArrayList<News> news = API.getFlow(VideoActivity.this, m_tag, i, m_news.id, c, false);
							publishProgress((news.size() > 0) ? news.get(0) : null);
						}
					} catch (Throwable e) {
						m_error = e;
						publishProgress((News) null);
					}
				}

				@Override
				@SuppressWarnings("synthetic-access")
				protected void onProgressUpdate(News n) {
					// Nothing runs once the activity is destroyed. On error the message is shown
					// instead of running the task, and m_next stays null so a later call fetches
					// again.
					if (!isDestroyed()) {
						if (m_error != null) {
							Log.e(m_error);
							onError(Log.getThrowableString(m_error));
						} else {
							m_next = n;
							task.run(m_next);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Returns the first video that comes after curr (matched by id) in list order. For [A, B
	 * article, C video] with curr = A, it returns C. It returns null if curr is absent or no later
	 * video exists.
	 */
	private News findNextVideo(ArrayList<News> news, News curr) {
		boolean found = false;
		for (News n : news) {
			if (!found) {
				if (n.id == curr.id) {
					found = true;
				}
			} else if (n.isVideo()) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Updates the title every second and triggers R.id.next when the count reaches 0. Starting
	 * from 5, the title shows 5 through 0, about five seconds in all. The countdown stops early if
	 * the activity is destroyed or the card is hidden.
	 */
	private void scheduleNextVideo(final View view, final int count) {
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		title.setText(getString(R.string.next_video, count));

		if (count == 0) {
			onClick(R.id.next);
		} else {
			Runnable r = new Runnable() {
				@Override
				@SuppressWarnings("synthetic-access")
				public void run() {
					if (!isDestroyed() && isShowingNextVideo()) {
						scheduleNextVideo(view, count - 1);
					}
				}
			};
			postDelayed(r, 1000);
		}
	}

	@Override
	public void onNewsSaved(News news) {
	}

	@Override
	public void onNewsDeleted(News news) {
	}

	@Override
	public void onNewsUpdated(News news) {
		// Merges the update into the current item only when it matches by equals.
		if (news.equals(m_news)) {
			News.updateNews(m_news, news);
		}
	}

	/**
	 * Callback for withNextVideo that receives null when there is no next video.
	 */
	private static interface Task {

		public void run(News news);
	}
}
