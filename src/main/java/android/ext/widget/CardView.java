package android.ext.widget;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.ext.support.DrawableCompat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Card: a background of one color with its own radius at each corner, raised while pressed when its elevator is on.
 */
public class CardView extends FrameLayout {

	private int m_color;
	private final float[] m_radii = new float[8];

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Drawable background = getBackground();
		if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null)
			m_color = ((GradientDrawable) background).getColor().getDefaultColor();
		else if (background != null)
			m_color = DrawableCompat.getColor(background);
		updateBackground();
	}

	@Override
	public void setBackgroundColor(int color) {
		if (color != m_color) {
			m_color = color;
			updateBackground();
		}
	}

	/** Sets the radius of each corner: top left, top right, bottom right, bottom left. */
	public void setRadius(int topLeft, int topRight, int bottomRight, int bottomLeft) {
		int[] radii = { topLeft, topRight, bottomRight, bottomLeft };
		for (int i = 0; i < 4; i++)
			m_radii[2 * i] = m_radii[2 * i + 1] = radii[i];
		updateBackground();
	}

	/** Turns on or off the animator that raises the card while it is pressed. */
	public void setElevator(boolean enabled) {
		setStateListAnimator(enabled ? AnimatorInflater.loadStateListAnimator(getContext(), android.ext.R.anim.elevator) : null);
	}

	private void updateBackground() {
		GradientDrawable d = new GradientDrawable();
		d.setColor(m_color);
		d.setCornerRadii(m_radii);
		// the padding is kept: setting a background resets it to the drawable's
		int l = getPaddingLeft(), t = getPaddingTop(), r = getPaddingRight(), b = getPaddingBottom();
		setBackground(d);
		setPadding(l, t, r, b);
	}

}
