/*
 * Runs a tap-to-jump scrolling game inside a View: start() stamps a start time and seeds the gap
 * table, and each onDraw derives bird height, pipe positions and score from elapsed time alone,
 * draws them and posts the next frame. A touch restarts the jump arc from the current height.
 * Overlapping a pipe outside its gap or dropping below the view vibrates, calls stop() and
 * notifies the listener, after which getScore() still holds the final score.
 */
package com.solvarex.appygeekchina.easter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.view.ViewCompat;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.solvarex.appygeekchina.R;
import com.samsung.Rainbow;

import java.util.Random;

public class EasterEgg extends View {
	private int birdRadius = 32;
	private int JUMP_HEIGHT = 64; // dip
	private int JUMP_DURATION = 300; // ms
	private int PIPE_SPEED = 100; // dip/s
	private int PIPE_WIDTH = 50; // dip
	private int PIPE_DISTANCE = 180; // dip
	private int GAP_HEIGHT = 160; // dip
	private int GAP_AMPLITUDE = 150; // dip
	private int SCORE_COLOR = Color.BLACK;
	private int PIPE_COLOR = Color.GRAY;
	private int PIPE_COLOR_ = Color.LTGRAY;

	private Bitmap BIRD = null;
	private Bitmap PIPE = null;

	private OnGameOverListener m_listener;
	private int m_y = 0;
	private int m_y0;
	private long m_time = 0;
	/**
	 * Game start time; zero means stopped, and pipes scroll relative to it.
	 */
	private long m_time0;
	private int m_score = 0;
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private boolean m_visible = true;
	/**
	 * Total milliseconds the window has been hidden, so the game clock pauses meanwhile.
	 */
	private long m_idle = 0;

	private final float[] randomGaps = new float[256];

	/**
	 * Truncates: at density 1.5 a value of 32 becomes 48.
	 */
	private int dip(int px) {
		return (int) (px * getResources().getDisplayMetrics().density);
	}

	public EasterEgg(Context c) {
		super(c);

		setFocusableInTouchMode(true);

		// normalize params units (dip)

		birdRadius = dip(birdRadius);
		JUMP_HEIGHT = dip(JUMP_HEIGHT);
		PIPE_SPEED = dip(PIPE_SPEED);
		PIPE_WIDTH = dip(PIPE_WIDTH);
		PIPE_DISTANCE = dip(PIPE_DISTANCE);
		GAP_HEIGHT = dip(GAP_HEIGHT);
		GAP_AMPLITUDE = dip(GAP_AMPLITUDE);

		// load colors

		SCORE_COLOR = getResources().getColor(R.color.score);
		PIPE_COLOR = getResources().getColor(R.color.pipe);
		// Pipe colour at alpha 0x80, the half-transparent end of the gradient.
		PIPE_COLOR_ = (PIPE_COLOR & 0xffffff) | 0x80000000;

		// get images

		BIRD = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		PIPE = Rainbow.isRainbow(c) ? BitmapFactory.decodeResource(getResources(), R.drawable.rainbow) : null;
	}

	public void start() {
		m_y = m_y0 = 0;
		m_time0 = m_time = currentTime();
		seedRandom(m_time0);

		refresh();
	}

	public void stop() {
		m_y = m_y0 = 0;
		m_time = m_time0 = 0;

		refresh();
	}

	public boolean isStarted() {
		return m_time0 > 0;
	}

	public int getScore() {
		return m_score;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isStarted()) return false;

		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			m_y0 = computeBirdY();
			m_time = currentTime();
		}
		return true;
	}

	@Override
	public void onDraw(Canvas c) {
		int w = getWidth(), h = getHeight();

		if (isStarted()) {
			final int bx = w / 2, by = h / 2 - computeBirdY();
			drawBird(c, bx, by);

			// Pipe 0 enters at the right edge and moves left: after 2000 ms at 100 px/s its left
			// edge is at w - 200.
			int dt = (int) (currentTime() - m_time0);
			int px0 = w - (PIPE_SPEED * dt / 1000);
			boolean hit_pipe = false;

			// Pipes are spaced one width plus one distance apart; the loop skips passed ones and
			// ends at the first past the right edge.
			for (int i = 0; ; ++i) {
				final int px = px0 + i * (PIPE_WIDTH + PIPE_DISTANCE);
				if (px + PIPE_WIDTH < 0) {
					continue; // skip pipes already off screen
				} else if (px > w) {
					break; // end drawing
				}

				final int py = h / 2 - computeGapY(i); // invert for drawing
				drawPipe(c, px, py);

				// A hit needs horizontal overlap plus the bird's top or bottom outside the gap.
				if (px < bx + birdRadius && px + PIPE_WIDTH > bx - birdRadius
						&& (by - birdRadius < py - GAP_HEIGHT / 2 || by + birdRadius > py + GAP_HEIGHT / 2)) {
					hit_pipe = true;
				}
			}

			final int dw = PIPE_WIDTH + PIPE_DISTANCE;
			// Counts pipe centres at or left of the bird: with pipe 0's centre exactly at bx the
			// numerator is dw, giving 1; earlier, integer division and the max clamp give 0.
			m_score = Math.max((bx - (px0 + PIPE_WIDTH / 2) + dw) / dw, 0);
			drawScore(c, w / 2, h / 4, m_score);

			boolean hit_ground = by + birdRadius > h;

			if (hit_pipe || hit_ground) {
				vibrate();
				stop();
				notifyGameOver();
			} else {
				refresh();
			}
		} else {
			drawBird(c, w / 2, h / 2);
			drawScore(c, w / 2, h / 4, 0);
		}
	}

	private void drawBird(Canvas c, int x, int y) {
		c.drawBitmap(BIRD, null, new Rect(x - birdRadius, y - birdRadius, x + birdRadius, y + birdRadius), p);
	}

	private void drawPipe(Canvas c, int x, int y) {
		if (PIPE != null) {
			c.drawBitmap(PIPE, null, new Rect(x, 0, x + PIPE_WIDTH, y - GAP_HEIGHT / 2), p);
			c.drawBitmap(PIPE, null, new Rect(x, y + GAP_HEIGHT / 2, x + PIPE_WIDTH, getHeight()), p);
		} else {
			// The shader is cleared afterwards because the shared paint also draws bird and score.
			p.setShader(new LinearGradient(x + PIPE_WIDTH / 4, 0, x + PIPE_WIDTH, 0, PIPE_COLOR_, PIPE_COLOR, Shader.TileMode.MIRROR));
			c.drawRect(x, 0, x + PIPE_WIDTH, y - GAP_HEIGHT / 2, p);
			c.drawRect(x, y + GAP_HEIGHT / 2, x + PIPE_WIDTH, getHeight(), p);
			p.setShader(null);
		}
	}

	private void drawScore(Canvas c, int x, int y, int n) {
		p.setColor(SCORE_COLOR);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(dip(50));
		c.drawText("" + n, x, y, p);
	}

	/**
	 * Rises from 0 to 1 on [0,1] then falls: x = 2 gives 0, x = 3 gives -3.
	 */
	private static float easeOutCurve(float x) {
		return -(x - 1) * (x - 1) + 1; // y = 1 - (1 - x) ^ 2
	}

	private int computeBirdY() {
		int dt = (int) (currentTime() - m_time);
		// A jump peaks JUMP_HEIGHT above takeoff at 300 ms, returns to takeoff height at 600 ms
		// and then falls ever faster.
		return m_y0 + (int) (JUMP_HEIGHT * easeOutCurve((float) dt / JUMP_DURATION));
	}

	private int computeGapY(int i) {
		// Offset lies in [-GAP_AMPLITUDE, GAP_AMPLITUDE) around the view centre.
		return (int) (GAP_AMPLITUDE * (2 * nextRandomFloat(i) - 1));
	}

	private long currentTime() {
		return System.currentTimeMillis() - m_idle;
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		final boolean visible = visibility == VISIBLE;
		if (visible != m_visible) {
			m_visible = visible;
			long now = System.currentTimeMillis();
			// Subtracting now on hide and adding it on show accumulates the hidden span: hidden at
			// 10000, shown at 13000 adds 3000.
			m_idle += visible ? now : -now;
		}
	}

	private void seedRandom(long seed) {
		Random rnd = new Random(seed);
		for (int i = 0; i < randomGaps.length; ++i) {
			randomGaps[i] = rnd.nextFloat();
		}
	}

	private float nextRandomFloat(int i) {
		// Gaps repeat every 256 pipes.
		return randomGaps[i % randomGaps.length];
	}

	private void refresh() {
		ViewCompat.postInvalidateOnAnimation(this);
	}

	private void vibrate() {
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	public interface OnGameOverListener {
		void onGameOver();
	}

	public void setOnGameOverListener(OnGameOverListener l) {
		m_listener = l;
	}

	private void notifyGameOver() {
		if (m_listener != null) {
			m_listener.onGameOver();
		}
	}
}
