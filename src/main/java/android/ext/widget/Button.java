/*
 * Button subclass that draws its own rounded background from a fill colour, a corner radius and a
 * stroke width, and can show a left icon tinted with the text colour. The constructor reads these
 * values from the theme attributes, then builds the drawables through updateBackground and
 * updateElevation. Each setter that changes colour, radius, stroke or text colour rebuilds the
 * background. On API 21 and later, press feedback is a RippleDrawable masked to the same radius.
 * Below that, a StateListDrawable of translucent rounded rectangles is layered over the content.
 */
package android.ext.widget;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.ColorUtils;
import android.ext.support.DrawableCompat;
import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.solvarex.appygeekchina.R;

public class Button extends android.widget.Button {

    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed };
    private static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
    private static final int[] STATE_NORMAL = new int[] { android.R.attr.state_enabled };
    private static final int[] STATE_DISABLED = new int[0];

    private int[][] SELECTOR_STATES = new int[][] { STATE_PRESSED, STATE_FOCUSED };
    /**
     * Overlay alphas out of 255: 32 (about 12.5%) when pressed and 16 when focused.
     */
    private int[] SELECTOR_ALPHAS = new int[] { 32, 16 };
    /**
     * StateListDrawable uses the first matching entry, and the empty STATE_DISABLED matches any
     * state. It therefore has to stay after STATE_NORMAL, catching only views that are not
     * enabled, which are drawn at alpha 128.
     */
    private int[][] CONTENT_STATES = new int[][] { STATE_NORMAL, STATE_DISABLED };
    private int[] CONTENT_ALPHAS = new int[] { 255, 128 };


    private int m_color;
    private int m_radius;
    private int m_elevation;
    private int m_stroke;


    public Button(Context context) { this(context, null); }

    public Button(Context context, AttributeSet attrs) { this(context, attrs, android.R.attr.buttonStyle); }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Button, defStyle, 0);
        // The starting fill colour comes from the background the style has already applied.
        m_color = DrawableCompat.getColor(getBackground());
        // Styleable entries are read by index: 1 icon, 2 radius, 3 elevation, 4 stroke. Elevation
        // is read only on API 21 and later; otherwise it stays 0.
        m_radius = a.getDimensionPixelSize(2, 0);
        m_elevation = Config.API_LEVEL >= 21 ? a.getDimensionPixelOffset(3, 0) : 0;
        m_stroke = a.getDimensionPixelSize(4, 0);
        Drawable icon = a.getDrawable(1);
        a.recycle();

        if (icon != null)
            setImageDrawable(icon);

        updateBackground();
        updateElevation();
    }


    public void setBackgroundColor(int color) {
        if (color != m_color) {
            m_color = color;
            updateBackground();
        }
    }

    public int getBackgroundColor() { return m_color; }

    public void setTextColor(int color) {
        // The old colour is read before super.setTextColor so the change can be detected.
        int _color = getTextColor();
        super.setTextColor(color);

        if (color != _color) {
            // Reapplying the icon re-tints it. The background is rebuilt because a stroked outline
            // is drawn in the text colour.
            setImageDrawable(getDrawable());
            updateBackground();
        }
    }

    public int getTextColor() { return getTextColors().getDefaultColor(); }

    public void setImageDrawable(Drawable drawable) {
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        if (drawable != null) {
            int color = getTextColor();
            // The left compound drawable (index 0) is tinted with the current text colour.
            setColorFilter(color);

            // The gap between icon and text equals the left padding and is set only when there is
            // text.
            int padding = getPaddingLeft();

            if (getText().length() > 0)
                setCompoundDrawablePadding(padding);
        }
    }

    public void setImageResource(int resourceId) {
        setImageDrawable(getResources().getDrawable(resourceId));
    }

    public Drawable getDrawable() {
        return getCompoundDrawables()[0];
    }

    public void setColorFilter(int color) {
        TextViewUtils.setColorFilter(this, 0, color);
    }

    public void setRadius(int radius) { if (radius != m_radius) { m_radius = radius; updateBackground(); } }

    public int getRadius() { return m_radius; }

    public void setStroke(int stroke) { if (stroke != m_stroke) { m_stroke = stroke; updateBackground(); } }

    public int getStroke() { return m_stroke; }


    private void updateBackground() {
        int selector = ResourcesUtils.getColor(getContext(), android.R.attr.colorForeground);
        Drawable content = null;

        // Three cases. A positive stroke draws an outline in the text colour around an m_color
        // fill with no state list. A non-zero colour gives a filled state list and a contrasting
        // ripple. Colour 0 gives no content, only the colorForeground selector.
        if (m_stroke > 0) {
            int color = getTextColor();
            content = new_RountRectDrawable(m_color, m_radius, m_stroke, color);
        }

        else if (m_color != 0) {
            // A fill whose gray level is below 128, say 40, gets a white ripple; lighter fills get
            // black.
            selector = ColorUtils.gray(m_color) < 128 ? Color.WHITE : Color.BLACK;
            content = getStateListDrawable(CONTENT_STATES, CONTENT_ALPHAS, m_color, m_radius);
        }

        // Setting a background drawable replaces the view's padding with the drawable's own, so
        // the padding is saved and restored around it.
        Rect padding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setBackgroundDrawable(new_RippleDrawable(selector, content));
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }


    private Drawable new_RippleDrawable(int color, Drawable content) {
        Drawable drawable;

        if (Config.API_LEVEL < 21) {
            drawable = getStateListDrawable(SELECTOR_STATES, SELECTOR_ALPHAS, color, m_radius);

            if (content != null)
                drawable = new LayerDrawable(new Drawable[] { content, drawable });
        }

        else {
            // Multiplication binds tighter than the shift, so the alpha byte is 32*2 = 64 (0x40).
            // Black becomes 0x40000000.
            color = (SELECTOR_ALPHAS[0] * 2 << 24) | (0x00ffffff & color);
            // Only the mask's shape matters. It confines the ripple to the same rounded corners.
            Drawable mask = new_RountRectDrawable(Color.WHITE, m_radius, 0, 0);
            drawable = new RippleDrawable(ColorStateList.valueOf(color), content, mask);
        }

        return drawable;
    }

    private Drawable getStateListDrawable(int[][] states, int[] alphas, int color, int radius) {
        StateListDrawable d = new StateListDrawable();

        for (int i = 0; i < states.length; i++)
            d.addState(states[i], getRountRectDrawable(alphas[i], color, radius));

        return d;
    }

    private Drawable getRountRectDrawable(int alpha, int color, int radius) {
        // The given alpha replaces the colour's own: alpha 32 with 0xFF112233 gives 0x20112233.
        return new_RountRectDrawable((alpha << 24) | (0x00ffffff & color), radius, 0, 0);
    }

    private Drawable new_RountRectDrawable(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Eight values give the x and y radius for each of the four corners.
        d.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        // Fills with no outline are built with width 0 and stroke colour 0.
        d.setStroke(strokeWidth, strokeColor);

        return d;
    }


    private void updateElevation() {
        if (Config.API_LEVEL >= 21) {

            // Any positive elevation turns on the elevator animator. Otherwise jumpToCurrentState
            // ends any running transition before the animator is removed.
            if (m_elevation > 0) {
                StateListAnimator animator = AnimatorInflater.loadStateListAnimator(getContext(), android.ext.R.anim.elevator);
                setStateListAnimator(animator);
            }

            else {
                if (getStateListAnimator() != null)
                    getStateListAnimator().jumpToCurrentState();

                setStateListAnimator(null);
            }

            // The radius is read each time the outline is computed, so it follows later setRadius
            // calls. A disabled button gets an empty outline and so casts no shadow.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    if (isEnabled()) outline.setRoundRect(0, 0, getWidth(), getHeight(), m_radius);
                    else outline.setEmpty();
                }
            });
        }
    }

}
