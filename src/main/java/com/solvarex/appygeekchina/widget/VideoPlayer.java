/*
 * Plays a video URL in a frame that stacks the video surface, a preview image, a loading overlay
 * and a bottom controller. start resets the player, shows the overlay and hands the URL to the
 * VideoView, and onPrepared then hides the overlay and either starts playback or restores a saved
 * position. When a clip ends, the controller gets a control frozen at the clip's end whose start
 * replays the same URLs, and the preview image is shown. Switching to full screen saves position
 * and playing state in m_state, moves the view between its original parent and the activity
 * content, and lets the next onPrepared restore that state. Media, zoom and back keys are routed
 * to the controller or to the full-screen switch.
 */
package com.solvarex.appygeekchina.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.ext.net.NetworkError;
import android.ext.net.NetworkUtils;
import android.ext.util.Log;
import android.ext.widget.ImageViewUtils;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;

public class VideoPlayer extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener
{
	private String m_videoUrl;
	private String m_previewUrl;
	private boolean m_prepared = false;
	/**
	 * Bundle holding position and playing flag while a full-screen switch is pending; non-null
	 * means isSuspended, and resume clears it.
	 */
	private Bundle m_state = null;
	 
	private VideoView m_video;
	private ImageView m_preview;
	private ProgressDialog m_progress;
	private VideoController m_controller;
	/**
	 * Original parent while in full screen; non-null is the full-screen flag, and m_lParams holds
	 * the layout params to restore on the way back.
	 */
	private ViewGroup m_parent;
	private ViewGroup.LayoutParams m_lParams;
	
	private OnErrorListener m_errorListener;
	private OnCompletionListener m_completionListener;
	
	public VideoPlayer(Context context) {
		this (context, null);
	}
	
	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(Color.BLACK);
		setOnClickListener(this);
		
		m_video = new VideoView(context);
		addView(m_video, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
				
		m_preview = new ImageView(context);
		addView(m_preview, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// The preview stays hidden until a clip completes.
		hidePreview();
		
		m_progress = new ProgressDialog(context, this);
		m_progress.hide();
		
		m_controller = new VideoController(context);		
		addView(m_controller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		m_controller.hide();
	}
	
	public VideoController getVideoController() {
		return m_controller;
	}
	
	public void start(String videoUrl, String previewUrl) {
		// stop clears m_videoUrl and m_previewUrl, so the new URLs must be stored after it.
		stop();
		
		m_videoUrl = videoUrl;
		m_previewUrl = previewUrl;
		
		hidePreview();
		m_progress.show();
		playVideo(videoUrl);
	}
	
	public void stop() {
		stopVideo();
		hidePreview();
		m_progress.hide();		
		m_videoUrl = null;
		m_previewUrl = null;
	}
	
	public boolean isPlaying() {
		return m_video.isPlaying();
	}
	
	/**
	 * Both branches go through the controller rather than the VideoView directly.
	 */
	public void toggle() {
		if (isPlaying()) {
			pause();
		}
		else {
			restart();
		}
	}
	
	/**
	 * Records position and playing flag before pausing, so that onPrepared sees m_state and
	 * restores them instead of starting from zero.
	 */
	private void suspend() {
		m_state = new Bundle();
		
		onSaveInstanceState(m_state);
		
		m_video.pause();
	}
	
	private void resume() {
		if (m_state != null) {
			onRestoreInstanceState(m_state);
			m_state = null;
		}
	}
	
	private boolean isSuspended() {
		return m_state != null;
	}
	
	public void pause() {
		m_controller.pause();
	}
	
	public void restart() {
		m_controller.start();
	}

	private void playVideo(String url) {
		try {
			Log.d("Starting video " + url);
			
			// The NetworkError is caught below and reported through the error listener as the
			// generic unknown-error text.
			if (!NetworkUtils.isConnected()) {
				throw new NetworkError(3);
			}
			
			m_controller.setMediaPlayer(this, m_video);
			m_controller.show(0);

			m_video.setOnPreparedListener(this);
			m_video.setOnErrorListener(this);
			m_video.setOnCompletionListener(this);
			// Reset so that a restore arriving before onPrepared is held in m_state rather than
			// applied to an unprepared video.
			m_prepared = false;
			m_video.setVideoPath(url);
		}
		catch(Exception e) {
			stop();
			showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown)); 
		}
	}
	
	private void stopVideo() {
		try {
			m_video.stopPlayback();
		}
		catch(Exception e) {
			// Video view may complain if url not set or playback stopped/etc.
		}
		
		m_controller.show(0);
		// After stopping, the controller drives a control reporting zero duration and never
		// playing.
		m_controller.setMediaPlayer(this, new FakeMediaPlayerControl(0));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			m_prepared = true;
			
			// Not suspended means a fresh start; suspended means a full-screen switch, where
			// resume reapplies the saved position and playing flag, and a visible controller is
			// shown again to refresh it.
			if (!isSuspended()) {
				m_progress.hide();
				m_video.start();					// starts video
				m_controller.show(); 				// shows MediaController
			}
			else {
				m_progress.hide();
				resume();
				if (m_controller.isShowing()) {
					m_controller.show();
				}
			}

			// Taking focus lets dispatchKeyEvent and dispatchKeyEventPreIme receive media and back
			// keys.
			requestFocus();
		}
		catch(Exception e) {
			stop();
			showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown)); 
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		m_progress.hide();
		// Returning false leaves the error unhandled, so the VideoView's own error handling still
		// runs.
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The frozen control reports position equal to duration, so the progress shows the clip as
		// finished; its start replays m_videoUrl and m_previewUrl, which are still set at this
		// point.
		m_controller.setMediaPlayer(this, new FakeMediaPlayerControl(m_video.getDuration()));
		m_controller.show(0);
		m_video.stopPlayback();
		m_video.setOnPreparedListener(null);
		// The preview is sized to the video's current pixel size before showPreview reads that
		// size to request the image.
		updatePreview(m_video.getWidth(), m_video.getHeight());
		showPreview();
		notifyCompletion();
	}
	
	public void setFullScreen(boolean fullScreen) {
		// Does nothing when already in the requested mode.
		if (fullScreen != isFullScreen()) {
			if (m_controller.isShowing()) {
				m_controller.show(0);
			}
			
			// Saving state before the view is detached is what lets the next onPrepared resume
			// from the same position; the overlay shows until then.
			suspend();
			m_progress.show();
	
			if (!isFullScreen()) {
				// Parent and params are captured before removal; from here m_parent is non-null,
				// so isFullScreen returns true. getContext must be an Activity for the cast below.
				m_parent = (ViewGroup) getParent();
				m_lParams = getLayoutParams();
			
				m_parent.removeView(this);
				((Activity) getContext()).addContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			else {
				((ViewGroup) getParent()).removeView(this);
				// Reinserted with its original params; nulling both fields marks the player as
				// windowed again.
				m_parent.addView(this, m_lParams);
				m_parent = null;
				m_lParams = null;
			}
			m_controller.updateFullScreen(fullScreen);
		}
	}
	
	public boolean isFullScreen() {
		return m_parent != null;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Keep the element fully scaled up across screen orientation changes
		updatePreview(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) { 
		boolean handled = true;
		
		// Only the key-up of a non-repeated press is handled here; key-down and repeats fall
		// through to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
		    switch (event.getKeyCode()) {
		    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		        if (!m_video.isPlaying()) {
		        	m_controller.start();
		        }
		        else {
		        	m_controller.pause();
		        }
		    	m_controller.show();
		        break;
		    case KeyEvent.KEYCODE_MEDIA_PLAY:
		        if (!m_video.isPlaying()) {
		        	m_controller.start();
		        }
		    	m_controller.show();
		        break;
		    case KeyEvent.KEYCODE_MEDIA_PAUSE:
		        if (m_video.isPlaying()) {
		        	m_controller.pause();
		        }
		    	m_controller.show();
		        break;		        
		    case KeyEvent.KEYCODE_MEDIA_NEXT:
	        	m_controller.next();
		    	m_controller.show();
		        break;
		    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	        	m_controller.prev();
		    	m_controller.show();
		        break;
		    case KeyEvent.KEYCODE_MEDIA_REWIND:
		        // Rewind and fast-forward step 10,000 ms from the current position, e.g. 65,000 ms
		        // becomes 55,000 ms or 75,000 ms.
		        m_video.seekTo(m_video.getCurrentPosition() - 10000);
		    	m_controller.show();
		        break;
		    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		    	m_video.seekTo(m_video.getCurrentPosition() + 10000);
		    	m_controller.show();
		    	break;
		    case KeyEvent.KEYCODE_ZOOM_IN:
		    	if (!isFullScreen()) {
		    		setFullScreen(true);
		    	}
		    	break;
		    case KeyEvent.KEYCODE_ZOOM_OUT:
		    	if (isFullScreen()) {
		    		setFullScreen(false);
		    	}
		    	break;
		    default:
		    	handled = super.dispatchKeyEvent(event);
		    	break;
		    }
		}
		else {
			handled = super.dispatchKeyEvent(event);
		}
	    
		return handled;
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) { 
		// Back is caught on its first key-down, before an input method sees it; in full screen it
		// is consumed to leave full screen, otherwise it passes on.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
		    switch (event.getKeyCode()) {
		    case KeyEvent.KEYCODE_BACK:
		    	if (isFullScreen()) {
		    		setFullScreen(false);
		    		return true;
		    	}
		    	break;
		    }
		}
		
		return super.dispatchKeyEventPreIme(event);
	}
	
	@Override
	public void onClick(View view) {
		m_controller.toggle();
	}
	
	private void updatePreview(int width, int height) {
		m_preview.getLayoutParams().width = width;
		m_preview.getLayoutParams().height = height;					
		m_preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	private void showPreview() {
		int w = m_preview.getLayoutParams().width;
		int h = m_preview.getLayoutParams().height;
		
		// w and h are whatever updatePreview last stored: pixel sizes after a completion, or
		// MATCH_PARENT after a configuration change.
		String url = API.getImageUrl(getContext(), m_previewUrl, w, h, 34);
		
		ImageViewUtils.setImageBitmap(m_preview, url);
		m_preview.setVisibility(View.VISIBLE);
	}

	private void hidePreview() {
		ImageViewUtils.setImageBitmap(m_preview, null);
		m_preview.setVisibility(View.GONE);
	}
	
	/**
	 * Reports a finished state: position equal to duration, not playing, fully buffered, no pause
	 * or seek; only start has an effect.
	 */
	private class FakeMediaPlayerControl implements MediaController.MediaPlayerControl {
		
		private int m_duration;
		
		public FakeMediaPlayerControl(int duration) {
			m_duration = duration;
		}
	
		@Override
		public void start() {
			VideoPlayer.this.start(m_videoUrl, m_previewUrl);
		}
	
		@Override
		public void pause() {
			// Not used
		}
	
		@Override
		public int getDuration() {
			return m_duration;
		}
	
		@Override
		public int getCurrentPosition() {
			return m_duration;
		}
	
		@Override
		public void seekTo(int pos) {
			// Not used
		}
	
		@Override
		public boolean isPlaying() {
			return false;
		}
		
		@Override
		public int getBufferPercentage() {
			return 100;
		}
	
		@Override
		public boolean canPause() {
	   		return false;
		}
	
		@Override
		public boolean canSeekBackward() {
	   		return false;
		}
	
		@Override
		public boolean canSeekForward() {
	    	return false;
		}
	    
	    @Override
	    public int getAudioSessionId() {
	    	return 0; // Not used
	    }
	}
	
	public void showProgress() {
		m_progress.show();
	}
	
	/**
	 * Not a dialog but a loading view inflated into the player; it is added after the preview, so
	 * it covers the video and preview, and the controller added later sits above it.
	 */
	private class ProgressDialog {
		
		private View m_progress;
		
		public ProgressDialog(Context context, FrameLayout layout) {
			LayoutInflater inflater = LayoutInflater.from(context);
	        m_progress = inflater.inflate(R.layout.video_loading, null, false);
			layout.addView(m_progress, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		
		public void show() {
			m_progress.setVisibility(View.VISIBLE);
		}
		
		public void hide() {
			m_progress.setVisibility(View.GONE);
		}
	}
	
	private void showErrorMessage(CharSequence msg) {
		// Errors are dropped when no listener has been set.
		if (m_errorListener != null) {
			m_errorListener.onError(msg.toString());
		}
	}
	
	private void notifyCompletion() {
		if (m_completionListener != null) {
			m_completionListener.onCompletion();
		}
	}
	
	public void setOnErrorListener(OnErrorListener listener) {
		m_errorListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		m_completionListener = listener;
	}
	
	/**
	 * Writes the position in milliseconds under "position" and the playing flag under "playing";
	 * suspend relies on these keys.
	 */
	public void onSaveInstanceState(Bundle state) {
		int pos = m_video.getCurrentPosition();
		boolean playing = m_video.isPlaying();
		state.putInt("position", pos);
		state.putBoolean("playing", playing);
	}
	
	public void onRestoreInstanceState(Bundle state) {
		// When not prepared the bundle is kept for onPrepared's resume, but the seek and start
		// below still run at once.
		if (!m_prepared) {
			// Video is not prepared yet, hold the state for later
			m_state = state;
		}

		int pos = state.getInt("position", 0);
		boolean playing = state.getBoolean("playing", false);
		
		// A position of 0 skips the seek, so playback starts from the beginning.
		if (pos > 0) {
			m_video.seekTo(pos);
		}
		if (playing) {
			m_video.start();
		}
		else {
			m_video.pause();
		}
	}

	/**
	 * Receives the plain-text message built in showErrorMessage.
	 */
	public interface OnErrorListener {
		void onError(String message);
	}
	
	public interface OnCompletionListener {
		void onCompletion();
	}
}
