// Stand-in for the support library's ActionBarDrawerToggle: ties a DrawerLayout to the activity's action bar. syncState()
// shows a drawer indicator (three bars, turned into an arrow as the drawer opens) as the home-as-up indicator; as a
// DrawerListener it follows the drawer's slide.
package android.support.v7.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity m_activity;
	private final DrawerLayout m_layout;
	private final Indicator m_indicator;

	/**
	 * Both content-description ids are ignored here, whereas the support library's toggle
	 * announces them for accessibility as the drawer opens and closes.
	 */
	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		m_activity = activity;
		m_layout = drawerLayout;
		m_indicator = new Indicator(activity.getResources().getDisplayMetrics().density);
	}

	public void syncState() {
		m_indicator.setProgress(m_layout.isAnyDrawerOpen() ? 1.0f : 0.0f);
		android.app.ActionBar bar = m_activity.getActionBar();
		if (bar != null) {
			bar.setHomeAsUpIndicator(m_indicator);
		}
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		m_indicator.setProgress(slideOffset);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		m_indicator.setProgress(1.0f);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		m_indicator.setProgress(0.0f);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	// three bars that fold into an arrow as progress goes from 0 to 1
	private static final class Indicator extends Drawable {

		private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float m_density;
		private float m_progress = 0.0f;

		Indicator(float density) {
			m_density = density;
			// The bars are always white here, whereas the support library's arrow drawable takes
			// its color from the theme.
			m_paint.setColor(0xFFFFFFFF);
			m_paint.setStrokeWidth(2 * density);
			m_paint.setStrokeCap(Paint.Cap.SQUARE);
		}

		void setProgress(float progress) {
			m_progress = progress;
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			float cx = getBounds().exactCenterX(), cy = getBounds().exactCenterY();
			float half = 9 * m_density, gap = 5 * m_density;
			float tip = half * m_progress;
			canvas.drawLine(cx - half, cy, cx + half, cy, m_paint);
			canvas.drawLine(cx - half + tip, cy - gap * (1 - m_progress) - tip * 0.7f, cx + half - tip * 0.5f, cy - gap * (1 - m_progress), m_paint);
			canvas.drawLine(cx - half + tip, cy + gap * (1 - m_progress) + tip * 0.7f, cx + half - tip * 0.5f, cy + gap * (1 - m_progress), m_paint);
		}

		@Override
		public int getIntrinsicWidth() {
			return (int) (24 * m_density);
		}

		@Override
		public int getIntrinsicHeight() {
			return (int) (24 * m_density);
		}

		@Override
		public void setAlpha(int alpha) {
			m_paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			m_paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}

