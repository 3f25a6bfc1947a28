// Stand-in for the vumeterlibrary's VuMeterView: a few vertical bars that jump to random heights while playing
// (resume) and sink to the bottom when stopped (stop). With animate false the change is immediate.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class VuMeterView extends View {

	private static final int BAR_COUNT = 3;
	private static final float STEP = 0.08f; // of the height, per frame

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Random m_random = new Random();
	private final float[] m_levels = new float[BAR_COUNT];
	private final float[] m_targets = new float[BAR_COUNT];
	private boolean m_playing = false;

	public VuMeterView(Context context) {
		this(context, null);
	}

	public VuMeterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VuMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
		// Only View receives attrs: unlike the library, this stub reads no styled attributes, so
		// there are always three white bars.
		super(context, attrs, defStyleAttr);
		m_paint.setColor(0xFFFFFFFF);
		m_paint.setStyle(Paint.Style.FILL);
	}

	public void resume(boolean animate) {
		m_playing = true;
		for (int i = 0; i < BAR_COUNT; i++) {
			m_targets[i] = m_random.nextFloat();
			if (!animate) {
				m_levels[i] = m_targets[i];
			}
		}
		postInvalidateOnAnimation();
	}

	public void stop(boolean animate) {
		m_playing = false;
		for (int i = 0; i < BAR_COUNT; i++) {
			m_targets[i] = 0.0f;
			if (!animate) {
				m_levels[i] = 0.0f;
			}
		}
		postInvalidateOnAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		float barWidth = width / (BAR_COUNT * 2.0f - 1.0f);
		boolean moving = false;
		for (int i = 0; i < BAR_COUNT; i++) {
			float delta = m_targets[i] - m_levels[i];
			if (Math.abs(delta) <= STEP) {
				m_levels[i] = m_targets[i];
				if (m_playing) {
					m_targets[i] = m_random.nextFloat();
				}
			}
			else {
				m_levels[i] += Math.signum(delta) * STEP;
			}
			moving |= m_levels[i] != m_targets[i];
			float x = left + i * 2 * barWidth;
			float barTop = top + height * (1.0f - Math.max(0.05f, m_levels[i]));
			canvas.drawRect(x, barTop, x + barWidth, top + height, m_paint);
		}
		if (moving || m_playing) {
			postInvalidateOnAnimation();
		}
	}
}
