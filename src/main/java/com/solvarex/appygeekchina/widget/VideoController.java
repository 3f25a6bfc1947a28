/*
 * A frame-layout overlay of playback controls, bound to a MediaPlayerControl given through
 * setMediaPlayer. Its handler uses two message codes: 1 hides the overlay after a timeout, and 2
 * refreshes the seek bar and time labels. Code 2 reschedules itself each playback second while the
 * overlay is shown and playing and no drag is in progress. Touches, drag ends and start all go
 * through show, which refreshes state, starts the refresh loop and restarts the hide timer.
 * Buttons call the caller's listeners when set, and otherwise act on the control or the
 * VideoPlayer. The prev, next and full-screen buttons stay hidden until a listener or
 * setFullScreen turns them on.
 */
package com.solvarex.appygeekchina.widget;

import android.content.Context;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.ext.view.ViewUtils;
import android.ext.view.animation.AnimationUtils;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoController extends FrameLayout {

    private MediaController.MediaPlayerControl m_control;

    private boolean m_showing = false;
    private boolean m_dragging = false;

    /**
     * Set by lock and never cleared here. Once set, show still refreshes the views but leaves
     * visibility and the hide timer alone, and hide returns at once.
     */
    private boolean m_lock = false;

    private VideoPlayer m_player;

    private View.OnClickListener m_playListener;
    private View.OnClickListener m_pauseListener;

    private View.OnClickListener m_prevListener;
    private View.OnClickListener m_nextListener;

    private View.OnClickListener m_fullScreenListener;

    /**
     * Created on first use by formatTime and then reused; the builder is cleared before each
     * format.
     */
    private StringBuilder m_builder;
    private Formatter m_format;

    // @formatter:off
    private ImageButton m_play;
    private SeekBar     m_progress;
    private TextView    m_duration;
    private TextView    m_position;
    private ImageButton m_prev; 
    private ImageButton m_next;
    private ImageButton m_fullscreen;
    // @formatter:on

    private OnVisibilityChangeListener m_visibilityListener;

    private final View.OnClickListener PLAY_PAUSE = new View.OnClickListener() {
        public void onClick(View v) {
            doPlayPause();
        }
    };

    private final SeekBar.OnSeekBarChangeListener SEEK = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) keeps the overlay up with no hide timer during the drag. Removing message 2
            // stops the refresh loop from moving the thumb under the user.
            show(0);
            m_handler.removeMessages(2);
            m_dragging = true;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (m_control == null || !fromuser) {
                return;
            }
            long duration = m_control.getDuration();
            // Progress is on a 0..1000 scale, so the position is progress × duration / 1000, done
            // in long. For example, 250 on a 200000 ms clip seeks to 50000 ms. A seek happens on
            // every move, not only on release.
            long newposition = progress * duration / 1000L;
            m_control.seekTo((int) newposition);
            m_position.setText(formatTime((int) newposition));
        }

        public void onStopTrackingTouch(SeekBar bar) {
            updatePlayPause();
            updateProgress();

            show();
            // The message is queued to the handler's looper, so by the time it runs, m_dragging
            // has already been cleared and updateProgress does its work.
            m_handler.sendEmptyMessage(2);
            m_dragging = false;
        }
    };

    private final View.OnClickListener PREV_NEXT = new View.OnClickListener() {
        public void onClick(View v) {
            doPrevNext(v.getId() == R.id.previous);
        }
    };

    private final View.OnClickListener FULL_SCREEN = new View.OnClickListener() {
        public void onClick(View v) {
            doFullScreen();
        }
    };

    private final Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hide();
                    break;
                case 2:
                    int pos;
                    pos = updateProgress();
                    boolean playing = (m_control != null) ? m_control.isPlaying() : false;
                    if (m_showing && !m_dragging && playing) {
                        msg = obtainMessage(2);
                        // The delay lines the next refresh up with the next whole second of
                        // playback: a position of 4300 waits 700 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public VideoController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.video_controller, this, true);

        setVisibility(GONE);

        ViewUtils.setMargins(getChildAt(0),0, getChildAt(0).getLayoutParams().height,0,0);
        setBackgroundDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP));

        m_play = (ImageButton) findViewById(R.id.play);
        m_play.setOnClickListener(PLAY_PAUSE);

        m_progress = (SeekBar) findViewById(R.id.progress);
        m_progress.setOnSeekBarChangeListener(SEEK);
        // A 1000-step bar gives tenths of a percent, and the buffer percentage times 10 uses the
        // same scale.
        m_progress.setMax(1000);

        m_duration = (TextView) findViewById(R.id.duration);
        m_position = (TextView) findViewById(R.id.position);

        m_prev = (ImageButton) findViewById(R.id.previous);
        m_prev.setOnClickListener(PREV_NEXT);
        m_prev.setVisibility(GONE);

        m_next = (ImageButton) findViewById(R.id.next);
        m_next.setOnClickListener(PREV_NEXT);
        m_next.setVisibility(GONE);

        m_fullscreen = (ImageButton) findViewById(R.id.fullscreen);
        m_fullscreen.setOnClickListener(FULL_SCREEN);
        m_fullscreen.setVisibility(GONE);
    }

    public void setMediaPlayer(VideoPlayer player, MediaController.MediaPlayerControl control) {
        m_player = player;
        m_control = control;
        updatePlayPause();
        updateProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show();
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show();
        // Trackball events are left unconsumed, while touch events return true and are consumed.
        return false;
    }

    public void show() {
        show(2000);
    }

    public void show(int timeout) {
        if (m_control == null) {
            return;
        }

        updatePlayPause();
        updateProgress();

        // The refresh loop starts on every show, even while locked, but it reschedules itself only
        // while m_showing is true.
        m_handler.sendEmptyMessage(2);

        if (m_lock) {
            return;
        }

        if (!m_showing) {
            AnimationUtils.show(this, true);
            m_showing = true;

            notifyVisibilityChanged(VISIBLE);
        }

        m_handler.removeMessages(1);

        // A timeout of 0 or less keeps the overlay up until hide or toggle; any pending hide was
        // already removed just above.
        if (timeout > 0) {
            Message msg = m_handler.obtainMessage(1);
            m_handler.sendMessageDelayed(msg, timeout);
        }
    }

    public void hide() {
        if (m_lock) {
            return;
        }

        if (!m_showing) {
            return;
        }

        m_handler.removeMessages(1);
        m_handler.removeMessages(2);

        AnimationUtils.hide(this, false);
        m_showing = false;

        notifyVisibilityChanged(GONE);
    }

    public boolean isShowing() {
        return m_showing;
    }

    public void toggle() {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    public void lock() {
        m_lock = true;
    }

    public void setPlayPauseListeners(OnClickListener play, OnClickListener pause) {
        m_playListener = play;
        m_pauseListener = pause;
    }

    private void updatePlayPause() {
        if (m_control != null) {
            if (!m_control.isPlaying()) {
                // The replay icon appears when playback has stopped exactly at the end. The
                // positive-duration test keeps a clip with no length from showing replay at
                // position 0.
                if (m_control.getDuration() > 0 && m_control.getCurrentPosition() == m_control.getDuration()) {
                    m_play.setImageResource(R.drawable.ic_media_replay);
                } else {
                    m_play.setImageResource(R.drawable.ic_media_play);
                }
            } else {
                m_play.setImageResource(R.drawable.ic_media_pause);
            }
        }
    }

    private void doPlayPause() {
        if (m_control != null) {
            if (!m_control.isPlaying()) {
                if (m_playListener != null) {
                    m_playListener.onClick(m_play);
                } else {
                    start();
                }
            } else {
                if (m_pauseListener != null) {
                    m_pauseListener.onClick(m_play);
                } else {
                    pause();
                }
            }
        }
    }

    void start() {
        if (m_control != null) {
            show();
            m_control.start();
            updatePlayPause();
        }
    }

    void pause() {
        if (m_control != null) {
            // pause keeps the controls up with no timeout, while start uses the default 2-second
            // timeout.
            show(0);
            m_control.pause();
            updatePlayPause();
        }
    }

    private String formatTime(int value) {
        if (m_builder == null) {
            m_builder = new StringBuilder();
            m_format = new Formatter(m_builder, Locale.getDefault());
        }
        // For example, 3725000 ms gives 1:02:05 and 65000 ms gives 01:05. A negative value above
        // -1000, such as -1, becomes 0 and prints 00:00.
        int time = value / 1000;
        int seconds = time % 60;
        int minutes = (time / 60) % 60;
        int hours = time / 3600;

        m_builder.setLength(0);
        return hours > 0 ? m_format.format("%d:%02d:%02d", hours, minutes, seconds).toString() : m_format.format("%02d:%02d", minutes, seconds).toString();
    }

    private int updateProgress() {
        // Returns 0 without touching the views during a drag, so the user's thumb is not
        // overwritten.
        if (m_control == null || m_dragging) {
            return 0;
        }
        int position = m_control.getCurrentPosition();
        int duration = m_control.getDuration();
        // A zero position or a duration of 0 or less resets both bars to 0, while the labels are
        // still set.
        if (position > 0 && duration > 0) {
            // The long math matters because 1000 × position passes the int range once position
            // exceeds 2147483 ms. For example, 30000 of 120000 gives 250.
            long pos = 1000L * position / duration;
            m_progress.setProgress((int) pos);
            int percent = m_control.getBufferPercentage();
            m_progress.setSecondaryProgress(percent * 10);
        } else {
            m_progress.setProgress(0);
            m_progress.setSecondaryProgress(0);
        }
        m_duration.setText(formatTime(duration));
        m_position.setText(formatTime(position));
        return position;
    }

    public void setPrevNextListeners(OnClickListener prev, OnClickListener next) {
        m_prev.setVisibility(prev != null ? VISIBLE : GONE);
        m_prevListener = prev;

        m_next.setVisibility(next != null ? VISIBLE : GONE);
        m_nextListener = next;
    }

    private void doPrevNext(boolean prev) {
        if (prev) {
            if (m_prevListener != null) {
                m_prevListener.onClick(m_prev);
            }
        } else {
            if (m_nextListener != null) {
                m_nextListener.onClick(m_next);
            }
        }
    }

    void prev() {
        // performClick goes through PREV_NEXT, so a call here acts just like a tap; with no
        // listener set, nothing happens.
        m_prev.performClick();
    }

    void next() {
        m_next.performClick();
    }

    public void setFullScreenListener(OnClickListener fullScreen) {
        m_fullscreen.setVisibility(fullScreen != null ? VISIBLE : GONE);
        m_fullScreenListener = fullScreen;
    }

    private void doFullScreen() {
        // Full screen does nothing without a player, even when a listener is set.
        if (m_player != null) {
            if (m_fullScreenListener != null) {
                m_fullScreenListener.onClick(m_fullscreen);
            } else {
                m_player.setFullScreen(!m_player.isFullScreen());
            }
        }
    }

    /**
     * Only shows or hides the button; the icon is changed by updateFullScreen and the player's
     * mode by doFullScreen.
     */
    public void setFullScreen(boolean enabled) {
        m_fullscreen.setVisibility(enabled ? VISIBLE : GONE);
    }

    void updateFullScreen(boolean fullScreen) {
        m_fullscreen.setImageResource(fullScreen ? R.drawable.ic_media_fullscreen_exit : R.drawable.ic_media_fullscreen);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        m_visibilityListener = listener;
    }

    private void notifyVisibilityChanged(int visibility) {
        if (m_visibilityListener != null) {
            m_visibilityListener.onVisibilityChanged(this, visibility);
        }
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(View view, int visibility);
    }

}
