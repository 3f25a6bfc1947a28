/*
 * Draws a list of tags as a word cloud: flat, in centered word-wrapped rows, or on a sphere or
 * barrel that the user spins by dragging. Each frame, visit projects every tag through a
 * perspective transform, packs depth, screen position and index into one long, sorts these so tags
 * are handled back to front, then either draws each tag or hit-tests a point against it. After
 * drawing, onDraw advances up to three animations (layout scale, shape morph, rotation momentum)
 * and asks for another frame while any is still running. Pointer and D-pad input set m_selected,
 * which the click listeners receive together with its tag. Flat positions are cached in m_coords,
 * which setters that change tags or text metrics clear.
 */
package com.solvarex.appygeekchina.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.widget.CustomView;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Cloud3dView extends CustomView
{
    /**
     * State sets for getColorForState: the selected tag uses STATE_PRESSED while
     * isPointerPressed() is true and STATE_SELECTED otherwise, and every other tag uses
     * STATE_UNSELECTED.
     */
    private static final int[] STATE_PRESSED = { android.R.attr.state_enabled, android.R.attr.state_selected, android.R.attr.state_pressed };
    private static final int[] STATE_SELECTED = { android.R.attr.state_enabled, android.R.attr.state_selected };
    private static final int[] STATE_UNSELECTED = { android.R.attr.state_enabled };

    private Paint m_paint;

    /**
     * Copies built in setTags, sorted by name; every index in m_selected, m_coords and m_stack
     * refers to this order.
     */
    private Tag[] m_tags = null;
    /**
     * Measured in units where 1.0 is half the shorter view side at depth 0, as computeFlatCoords
     * and the projection in visit show.
     */
    private float m_radius;
    // 0 = flat, 1 = sphere, 2 = barrel
    private int m_shape;
    private boolean m_autoRotate;

    /**
     * m_textSize is the largest text size in pixels, and m_textScale is the smallest size divided
     * by the largest.
     */
    private float m_textSize, m_textScale;
    private ColorStateList m_textColor;
    private float m_shadowRadius, m_shadowDx, m_shadowDy;
    private int m_shadowColor;

    /**
     * Cached flat layout holding one pixel (x, y) center per tag; null means visit rebuilds it
     * before using it.
     */
    private int[] m_coords;
    /**
     * While true, visit selects the frontmost tag on every frame, so the selection follows the
     * rotation.
     */
    private boolean m_autoSelect = false;
    private int m_selected = -1;
    public int getCurrentTagIndex() { return m_selected; }
    public Tag getCurrentTag() { return ((m_selected != -1) ? m_tags[m_selected] : null); }

    /**
     * Scale animation state: m_start is -1 when idle, and m_scale multiplies every coordinate and
     * the text size.
     */
    private int SCALE_DURATION = 0;
    private long m_start = -1;
    private boolean m_in = false, m_reverse = false;
    private float m_scale = 1.0f;
    private boolean isScaling() { return (m_start != -1); }

    /**
     * Morph state: m_cursor runs from 0 to 1 as tags move from m_previous to m_shape, and 1 means
     * no morph is running.
     */
    private int MORPH_DURATION = 0;
    private long m_time = -1;
    private float m_cursor = 1.0f;
    private int m_previous = 0;
    private boolean isMorphing() { return (m_cursor < 1.0f); }

    /**
     * The last rotation deltas in pixels, which _animate shrinks on each frame to give momentum.
     */
    private float m_dx = 0.0f, m_dy = 0.0f;
    /**
     * The flat shape never rotates, so any leftover momentum is ignored while it is shown.
     */
    private boolean isAnimating()
    {
        return m_animate && (m_shape != 0);
    }

    private boolean m_animate = false;

    private OnTagClickListener m_click = null;
    private OnTagLongClickListener m_longClick = null;

    private final Matrix sphereMatrix = new Matrix();
    private final Matrix barrelMatrix = new Matrix();
    /**
     * Reused sort buffer for the packed per-tag values; it is replaced only when missing or too
     * short, so it never shrinks.
     */
    private long[] m_stack;

    /**
     * Scratch points reused for each tag so a frame allocates nothing per tag.
     */
    private final float[] currentCoords = new float[3];
    private final float[] targetCoords = new float[3];

    public Cloud3dView(Context context)
    {
        this(context, null);
    }

    public Cloud3dView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.cloud3dViewStyle);
    }

    public Cloud3dView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);

        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Cloud3dView, defStyle, 0);

        int typefaceIndex, styleIndex;
        typefaceIndex = styleIndex = -1;

        // The default largest text size is 16sp, converted to pixels.
        int textSize = (int) (16 * getResources().getDisplayMetrics().scaledDensity);
        float textScale = 0.5f;

        int shape = 0;
        float radius = 0.8f;
        boolean autorotate = false;
        ColorStateList textColor = null;

        int shadowColor = 0;
        float shadowDx = 0, shadowDy = 0, shadowRadius = 0;

        // Only attributes set in XML or the style are visited, so the defaults above stay for the
        // rest.
        for (int i = 0, j = a.getIndexCount(); i < j; i++)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
                case R.styleable.Cloud3dView_android_textSize:
                    textSize = a.getDimensionPixelSize(attr, textSize);
                    break;

                case R.styleable.Cloud3dView_android_typeface:
                    typefaceIndex = a.getInt(attr, typefaceIndex);
                    break;
                case R.styleable.Cloud3dView_android_textStyle:
                    styleIndex = a.getInt(attr, styleIndex);
                    break;

                case R.styleable.Cloud3dView_android_textColor:
                    textColor = a.getColorStateList(attr);
                    break;

                case R.styleable.Cloud3dView_android_shadowColor:
                    shadowColor = a.getInt(attr, shadowColor);
                    break;

                case R.styleable.Cloud3dView_android_shadowDx:
                    shadowDx = a.getFloat(attr, shadowDx);
                    break;

                case R.styleable.Cloud3dView_android_shadowDy:
                    shadowDy = a.getFloat(attr, shadowDy);
                    break;

                case R.styleable.Cloud3dView_android_shadowRadius:
                    shadowRadius = a.getFloat(attr, shadowRadius);
                    break;

                case R.styleable.Cloud3dView_shape:
                    shape = a.getInt(attr, shape);
                    break;

                case R.styleable.Cloud3dView_radius:
                    radius = a.getFloat(attr, radius);
                    break;

                case R.styleable.Cloud3dView_autoRotate:
                    autorotate = a.getBoolean(attr, autorotate);
                    break;

                case R.styleable.Cloud3dView_textScale:
                    textScale = a.getFloat(attr, textScale);
                    break;
            }
        }
        a.recycle();

        // Starts with an empty tag array so m_tags is never null when drawing or key handling
        // begins.
        setTags(new ArrayList<Tag>());
        setShape(shape);
        setRadius(radius);
        setAutoRotate(autorotate);
        setTypefaceByIndex(typefaceIndex, styleIndex);
        setRawTextSize(textSize, textScale);
        if (textColor == null)
        {
            textColor = ColorStateList.valueOf(Color.BLACK);
        }
        setTextColor(textColor);
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Weights fall off quadratically with input position before the name sort, so the earliest
     * tags get the largest text. With 4 tags, i = 0..3 gives 4*1000*4/16 = 1000, 562, 250 and 62
     * in integer math. Weights stay between 0 and 1000.
     */
    public void setTags(List<Tag> tags)
    {
        Tag[] _tags = new Tag[tags.size()];
        int total = _tags.length, i = 0;
        for (Tag tag : tags)
        {
            _tags[i] = Tag.makeTag(null, tag.id, tag.name, tag.regionId, null);
            _tags[i].weight = (total - i) * 1000 * (total - i) / (total * total);
            i++;
        }
        Arrays.sort(_tags, Tag.ORDER_BY_NAME);

        m_tags = _tags;
        // Old indices and flat positions no longer match the new array.
        m_selected = -1;
        m_coords = null;
    }

    public void setCurrentTagIndex(int tagIndex) { m_selected = tagIndex; }
    /**
     * Matches by id rather than by reference; a null tag or an id that is not present leaves
     * nothing selected.
     */
    public void setCurrentTag(Tag tag)
    {
        m_selected = -1;

        if (tag != null)
        {
            for (int i = 0; i < m_tags.length; i++)
            {
                if (m_tags[i].id == tag.id)
                {
                    m_selected = i;
                    break;
                }
            }
        }
    }

    public void setRadius(float radius) { m_radius = radius; }
    public float getRadius() { return m_radius; }

    /**
     * Switches at once; setting m_cursor to 1 cancels any morph in progress.
     */
    public void setShape(int shape)
    {
        m_shape = shape;
        m_cursor = 1.0f;
    }

    public int getShape() { return m_shape; }

    /**
     * Turning rotation on seeds a 50 pixel diagonal delta and starts momentum. Turning it off
     * leaves any motion to slow down in _animate.
     */
    public void setAutoRotate(boolean autoRotate)
    {
        if ((m_autoRotate = autoRotate))
        {
            m_dx = m_dy = 50.0f;
            m_animate = true;

            invalidate();
        }
    }

    /**
     * 1, 2 and 3 select sans-serif, serif and monospace, as in the android:typeface enum. Any
     * other value passes null, which leaves the default typeface.
     */
    private void setTypefaceByIndex(int typefaceIndex, int styleIndex)
    {
        Typeface tf = null;
        switch (typefaceIndex)
        {
            case 1:
                tf = Typeface.SANS_SERIF;
                break;

            case 2:
                tf = Typeface.SERIF;
                break;

            case 3:
                tf = Typeface.MONOSPACE;
                break;
        }
        setTypeface(tf, styleIndex);
    }

    /**
     * A style of -1 means none was given, so tf is applied as it is.
     */
    public void setTypeface(Typeface tf, int style)
    {
        if (style != -1)
        {
            if (tf == null)
            {
                tf = Typeface.defaultFromStyle(style);

            }
            else
            {
                tf = Typeface.create(tf, style);
            }
        }
        setTypeface(tf);
    }

    public void setTypeface(Typeface tf)
    {
        m_paint.setTypeface(tf);
        m_coords = null;
    }

    public void setTextSize(float minSize, float maxSize) { setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize, maxSize); }
    /**
     * Stores the largest size in pixels and the min/max ratio; for example 8sp to 16sp gives a
     * ratio of 0.5.
     */
    public void setTextSize(int unit, float minSize, float maxSize)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setRawTextSize(TypedValue.applyDimension(unit, maxSize, metrics), minSize / maxSize);
    }

    /**
     * Clearing m_coords is needed because the flat layout depends on text size.
     */
    private void setRawTextSize(float size, float ratio)
    {
        m_textSize = size;
        m_textScale = ratio;
        m_coords = null;
    }

    public void setTextColor(int color) { setTextColor(ColorStateList.valueOf(color)); }
    public void setTextColor(ColorStateList colors) { m_textColor = colors; }

    public void setShadowLayer(float radius, float dx, float dy, int color)
    {
        m_shadowRadius = radius;
        m_shadowDx = dx;
        m_shadowDy = dy;

        m_shadowColor = color;
    }

    /**
     * Cubic that maps 0 to 0 and 1 to 1 with zero slope at 1. It passes above 1, peaking near
     * 1.132 at v = 5/9, so scaling in slightly overshoots.
     */
    private static float overshoot(float v)
    {
        return (v - 1) * (v - 1) * (3 * (v - 1) + 2) + 1;
    }

    /**
     * The four cases are: in without reverse goes 0 to 1 with overshoot, and in with reverse goes
     * 1 to 0 linearly. Out without reverse goes 1 to 2.5 linearly, and out with reverse goes 2.5
     * to 1 with overshoot, dipping to about 0.80.
     */
    private float getInterpolation(float v)
    {
        if (m_in != m_reverse) v = overshoot(v);
        if (m_reverse) v = 1 - v;
        if (!m_in) v = 1 + 1.5f * v;

        return v;
    }

    public void startLayoutAnimation(boolean in, boolean reverse, int duration)
    {
        SCALE_DURATION = duration;
        m_start = System.currentTimeMillis();
        m_in = in;
        m_reverse = reverse;

        // Applies the starting value now so the first frame already shows the initial state.
        m_scale = getInterpolation(0);
        invalidate();
    }

    private void scale()
    {
        long now = System.currentTimeMillis();
        int dt = (int) (now - m_start);

        // The elapsed fraction is clamped to 1, so the final value is applied on the frame that
        // ends the animation.
        float v = Math.min((float) dt / SCALE_DURATION, 1.0f);
        m_scale = getInterpolation(v);

        if (v == 1.0f) m_start = -1;
    }

    /**
     * Flipping m_cursor keeps positions continuous when a morph is reversed. Going A to B at 0.3
     * draws 0.7A + 0.3B; calling setShape(A) then gives previous B and cursor 0.7, which draws the
     * same point.
     */
    public void setShape(int shape, int duration)
    {
        MORPH_DURATION = duration;
        m_time = System.currentTimeMillis();
        m_cursor = 1.0f - m_cursor;

        m_previous = m_shape;
        m_shape = shape;

        invalidate();
    }

    /**
     * Advances by the time since the last frame and resets m_time, so the rate does not depend on
     * frame rate.
     */
    private void morph()
    {
        long now = System.currentTimeMillis();
        int dt = (int) (now - m_time);
        m_time = now;

        m_cursor += (float) dt / MORPH_DURATION;
        if (m_cursor >= 1.0f) m_cursor = 1.0f;
    }

    private void animate(float dx, float dy)
    {
        // A drag across the full shorter side turns the shape by pi radians; the barrel receives
        // only the vertical-drag rotation.
        float scale = (float) Math.PI / Math.min(getWidth(), getHeight());
        sphereMatrix.rotateX(-dy * scale);
        sphereMatrix.rotateY(-dx * scale);
        barrelMatrix.rotateX(-dy * scale);

        m_dx = dx;
        m_dy = dy;
    }

    /**
     * Momentum decays by 0.8 per frame. With auto-rotation, speed is kept at 0.5: below 0.1 it
     * becomes a diagonal of about 0.354 per axis, and from 0.1 to 0.5 it is rescaled to length
     * 0.5, so it never reaches zero. Without auto-rotation it stops below 0.1; a 50,50 delta stops
     * after 30 frames.
     */
    private void _animate()
    {
        float dx = 0.8f * m_dx, dy = 0.8f * m_dy;
        float N = (float) Math.sqrt(dx * dx + dy * dy);
        if (m_autoRotate)
        {
            if (N < 0.1f)
            {
                dx = dy = (float) (0.5 / Math.sqrt(2));

            }
            else if (N < 0.5f)
            {
                dx *= 0.5f / N;
                dy *= 0.5f / N;
            }
        }
        else
        {
            if (N < 0.1f)
            {
                dx = dy = 0;
            }
        }

        animate(dx, dy);
        // Reaching zero ends momentum and auto-selection together.
        if (dx == 0 && dy == 0)
        {
            m_animate = false;
            m_autoSelect = false;
        }
    }

    /**
     * (-1, -1) means no point, which update uses for plain drawing. Otherwise the selection is
     * cleared and rebuilt by a hit test that runs visit without a canvas.
     */
    private void select(float x, float y)
    {
        if ((x != -1) && (y != -1))
        {
            m_selected = -1;
            visit(null, x, y);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key navigation moves through tags in name order and works only in the flat shape.
        if (m_shape == 0)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // With nothing selected, up or left jumps to the last tag and down or right to
                    // the first; movement stops at either end.
                    if (m_selected == -1)
                    {
                        m_selected = m_tags.length - 1;

                    }
                    else if (m_selected > 0)
                    {
                        m_selected--;
                    }

                    invalidate();
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (m_selected == -1)
                    {
                        m_selected = (m_tags.length > 0) ? 0 : -1;

                    }
                    else if (m_selected < m_tags.length - 1)
                    {
                        m_selected++;
                    }

                    invalidate();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Consumes the matching key-up events so they are not handled elsewhere.
        if (m_shape == 0)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPointerDown(float x, float y)
    {
        // Touching stops momentum and auto-selection, then picks the tag under the finger.
        if (m_animate)
        {
            m_animate = false;
            m_autoSelect = false;
        }

        select(x, y);
        invalidate();
    }

    @Override
    public void onPointerDrag(float x, float y, float dx, float dy)
    {
        // In the flat shape the selection follows the finger. In the 3D shapes the drag rotates
        // the cloud, and auto-selection turns on unless isPointerPressed() reports true, in which
        // case the selection is cleared.
        if (m_shape == 0)
        {
            select(x, y);
            invalidate();

        }
        else
        {
            if (isPointerPressed())
            {
                m_selected = -1;

            }
            else
            {
                m_autoSelect = true;
            }

            animate(dx, dy);
            invalidate();
        }
    }

    @Override
    public void onPointerUp(float x, float y)
    {
        // Releasing in a 3D shape lets the last drag delta continue as momentum.
        if (m_shape != 0)
        {
            m_animate = true;
        }
        invalidate();
    }

    @Override
    public void onPointerClick(float x, float y)
    {
        // Uses the selection made by the hit test during down and drag, not the click position.
        if ((m_click != null) && (m_selected != -1))
        {
            m_click.onTagClick(this, m_tags[m_selected], m_selected);
        }
    }

    @Override
    public boolean onPointerLongClick(float x, float y)
    {
        // Falls back to the superclass when there is no listener or no selection.
        return (m_longClick != null && m_selected != -1) ?
                m_longClick.onTagLongClick(this, m_tags[m_selected], m_selected) : super.onPointerLongClick(x, y);
    }

    public void setOnTagClickListener(OnTagClickListener l)
    {
        m_click = l;
    }

    /**
     * tagIndex is the tag's index in the name-sorted array.
     */
    public interface OnTagClickListener
    {
        void onTagClick(Cloud3dView tagCloudView, Tag tag, int tagIndex);
    }

    public interface OnTagLongClickListener
    {
        boolean onTagLongClick(Cloud3dView tagCloudView, Tag tag, int tagIndex);
    }

    /**
     * Wraps tags into rows of width w * 1.15 * radius. The space width and line height come from a
     * size 75% of the way from smallest to largest. Each row is centered inside that width, and
     * the whole block is centered in the view. For w = 1000 and radius 0.8, rows are 920 pixels
     * wide and shifted right by 40.
     */
    private void prepareFlatCoords(int[] coords, int w, int h)
    {
        float s0 = m_textSize * m_textScale, s = m_textSize;
        m_paint.setTextSize(round(s0 + 0.75f * (s - s0)));

        int dx = (int) m_paint.measureText(" ");
        int dy = (int) (-m_paint.ascent() + m_paint.descent());

        float R = m_radius + 0.15f * m_radius;
        int row = (int) (w * R);
        int i, k, px, py = 0;
        for (i = k = px = 0; i < m_tags.length; i++)
        {
            float size = computeFlatSize(i);
            m_paint.setTextSize(round(size));

            CharSequence str = m_tags[i].name;
            int width = (int) m_paint.measureText(str, 0, str.length());

            // wrap to a new line and center the finished one horizontally
            if ((px != 0) && ((px + width) > row))
            {
                // K is the first index of the finished row; k becomes the first index of the new
                // one.
                int K = k;
                k = i;

                // Removes the trailing space counted after the row's last tag before measuring the
                // leftover width.
                px = Math.max(px - dx, 0);
                int delta = row - px;
                for (int j = K; j < k; j++) coords[j * 2] += delta / 2;

                px = 0;
                py += dy;
            }

            coords[i * 2] = px + (width / 2);
            coords[i * 2 + 1] = py + (dy / 2);

            px += width + dx;
        }
        px = Math.max(px - dx, 0);
        py += dy;
        int dx0 = row - px;
        for (int j = k; j < coords.length / 2; j++)
        {
            coords[j * 2] += dx0 / 2;
        }
        // py becomes the free vertical space, half of which is added to every y to center the
        // block.
        py = h - py;
        for (i = 0; i < coords.length; i += 2)
        {
            coords[i] += (w - row) / 2;
            coords[i + 1] += py / 2;
        }
    }

    private void computeCoords(float[] p, int shape, int i, float R, int w, int h)
    {
        switch (shape)
        {
            case 0: // flat
                computeFlatCoords(p, i, w, h);
                break;

            case 1: // sphere
                computeSphereCoords(p, i, R);
                break;

            case 2: // barrel
                computeBarrelCoords(p, i, R);
                break;
        }
    }

    /**
     * Turns cached pixels into normalized coordinates with y pointing up. For w = 1000 and h =
     * 600, S = 300 and pixel (800, 150) gives (1.0, 0.5); visit projects this back to the same
     * pixel at z = 0.
     */
    private void computeFlatCoords(float[] p, int i, float w, float h)
    {
        float S = Math.min(w, h) / 2.0f;
        p[0] = (m_coords[i * 2] - w / 2.0f) / S;
        p[1] = -(m_coords[i * 2 + 1] - h / 2.0f) / S;
        p[2] = 0.0f;
    }

    /**
     * Spiral layout: y falls linearly from R to -R across the tags, while theta advances
     * 2pi*sqrt(STEPS)/STEPS per tag, about sqrt(STEPS) turns in all. A single tag gets R = 0,
     * which places it at the center.
     */
    private void computeSphereCoords(float[] p, int i, float R)
    {
        int STEPS = m_tags.length - 1;
        if (STEPS == 0)
        {
            STEPS++;
            R = 0.0f;
        }
        double N = Math.sqrt(STEPS);
        double theta = 2 * i * Math.PI * N / STEPS, phi = Math.asin((2.0 * i / STEPS) - 1) + (Math.PI / 2);
        p[0] = (float) (R * Math.sin(phi) * Math.cos(theta));
        p[1] = (float) (R * Math.cos(phi));
        p[2] = (float) (R * Math.sin(phi) * Math.sin(theta));
        sphereMatrix.apply(p);
    }

    /**
     * Spaces tags evenly on a ring in the Y-Z plane around the X axis; a single tag sits at the
     * center.
     */
    private void computeBarrelCoords(float[] p, int i, float R)
    {
        int STEPS = m_tags.length;
        if (STEPS == 1)
        {
            R = 0;
        }
        double theta = 2 * i * Math.PI / STEPS;
        p[0] = 0;
        p[1] = (float) (R * Math.cos(theta));
        p[2] = (float) (R * Math.sin(theta));
        barrelMatrix.apply(p);
    }

    /**
     * With one tag or none, flat sizing is used whatever the shape.
     */
    private float computeSize(int shape, int i, float z, float R, float Zc)
    {
        shape = (m_tags.length <= 1) ? 0 : shape;
        switch (shape)
        {
            case 0:
                return computeFlatSize(i);
            default:
                return compute3dSize(z, R, Zc);
        }
    }

    private float computeFlatSize(int i)
    {
        float s0 = m_textSize * m_textScale, s = m_textSize;
        return s0 + (((float) m_tags[i].weight) / 1000.0f) * (s - s0);
    }

    /**
     * Perspective size: with Zc from visit, z = R gives m_textSize and z = -R gives m_textSize *
     * m_textScale.
     */
    private float compute3dSize(float z, float R, float Zc)
    {
        return m_textSize * (R + Zc) / (z + Zc);
    }

    /**
     * Flat alpha goes from 127 at weight 0 to 255 at weight 1000. 3D alpha is 255/(2 - z/R): 255
     * at the front, 127 at z = 0 and 85 at the back.
     */
    private int computeAlpha(int shape, int i, float z, float R, float Zc)
    {
        shape = (m_tags.length <= 1) ? 0 : shape;
        switch (shape)
        {
            case 0:
                return (int) (255 * (0.5f + ((0.5f * ((float) m_tags[i].weight)) / 1000.0f)));

            default:
                return (int) (255.0f / (2.0f - z / R));
        }
    }

    /**
     * Truncates, then rounds up to an even size: 15.7 and 16.9 give 16, and 17.2 gives 18.
     */
    private static int round(float f)
    {
        int i = (int) f;
        return 2 * ((i + 1) / 2);
    }

    /**
     * Rectangle test with the rectangle grown by radius on every side.
     */
    private static boolean contains(float X, float Y, float x, float y, float w, float h, float radius)
    {
        return ((X + radius) >= x) && ((X - radius) < (x + w)) && ((Y + radius) >= y) && ((Y - radius) < (y + h));
    }

    /**
     * Draws when c is non-null; otherwise hit-tests (X, Y) and selects the frontmost tag whose box
     * contains it. Returning false (no tags) makes onDraw skip animation steps, while scale 0
     * returns true so the animations still advance.
     */
    private boolean visit(Canvas c, float X, float Y)
    {
        if (m_tags.length == 0) return false;
        if (m_scale == 0) return true;

        int w = getWidth(), h = getHeight();
        // Zc is chosen so that (R + Zc)/(Zc - R) equals m_textScale. With R = 0.8 and scale 0.5,
        // Zc = -2.4, and larger z projects larger and nearer.
        float R = m_radius, Zc = R * (1 + m_textScale) / (m_textScale - 1);
        float S = Zc * Math.min(w, h) / 2.0f;

        // Built lazily, and only when the previous or current shape is flat, because only
        // computeFlatCoords reads it.
        if ((m_coords == null) && ((m_previous == 0) || (m_shape == 0)))
        {
            m_coords = new int[2 * m_tags.length];
            prepareFlatCoords(m_coords, w, h);
        }

        if ((m_stack == null) || (m_stack.length < m_tags.length)) m_stack = new long[m_tags.length];

        int i;
        for (i = 0; i < m_tags.length; i++)
        {
            if (m_cursor < 1.0f)
            {
                computeCoords(currentCoords, m_previous, i, R, w, h);
                computeCoords(targetCoords, m_shape, i, R, w, h);

                currentCoords[0] += m_cursor * (targetCoords[0] - currentCoords[0]);
                currentCoords[1] += m_cursor * (targetCoords[1] - currentCoords[1]);
                currentCoords[2] += m_cursor * (targetCoords[2] - currentCoords[2]);

            }
            else
            {
                computeCoords(currentCoords, m_shape, i, R, w, h);
            }

            // Scaling all three coordinates grows or shrinks the cloud about its center.
            float x = m_scale * currentCoords[0], y = m_scale * currentCoords[1], z = m_scale * currentCoords[2];
            int x0 = (int) (w / 2 + (S * x) / (z + Zc));
            int y0 = (int) (h / 2 - (S * y) / (z + Zc));

            // pack depth, screen position and index so sorting yields back-to-front order
            long zval = ((long) (1024.0f * z)) << 48;
            long yval = ((long) y0) << 32;
            long xval = ((long) x0) << 16;
            long ival = ((long) i);
            m_stack[i] = zval | yval | xval | ival;
        }
        // Ascending order puts the most negative z first, so far tags are drawn first and near
        // tags cover them; the last entry is the frontmost. Each field is 16 bits wide and depth
        // has a resolution of 1/1024.
        Arrays.sort(m_stack, 0, m_tags.length);

        if (m_autoSelect)
        {
            m_selected = (int) (0xFFFF & m_stack[m_tags.length - 1]);
        }

        float max = Float.NEGATIVE_INFINITY;
        for (i = 0; i < m_tags.length; i++)
        {
            long value = m_stack[i];
            int ival = (int) (0xFFFF & value);
            float z = ((float) (value >> 48)) / 1024.0f;
            int x0 = (int) (value >> 16) & 0xFFFF;
            int y0 = (int) (value >> 32) & 0xFFFF;

            CharSequence str = m_tags[ival].name;

            float size0 = computeSize(m_previous, ival, z, R, Zc);
            float size1 = computeSize(m_shape, ival, z, R, Zc);
            float s = size0 + m_cursor * (size1 - size0);
            m_paint.setTextSize(round(m_scale * s));

            float pDown = -m_paint.ascent(), pUp = m_paint.descent();
            float W = m_paint.measureText(str, 0, str.length()), H = pDown + pUp;
            // Centers the text on x0 and places its box so the projected point sits two-thirds
            // down the ascent.
            x0 -= W / 2.0f;
            y0 -= 2.0f * pDown / 3.0f;

            if (c != null)
            {
                int alpha0 = computeAlpha(m_previous, ival, z, R, Zc);
                int alpha1 = computeAlpha(m_shape, ival, z, R, Zc);
                int alpha, textColor;
                // The selected tag is fully opaque before the fade; others blend between the two
                // shapes' alphas.
                alpha = (ival == m_selected) ? 255 : (int) (alpha0 + m_cursor * (alpha1 - alpha0));
                // Fades with distance of m_scale from 1: full at 1, zero at 0 or 2 and beyond,
                // after clamping.
                float lambda = 1.0f - Math.abs(1.0f - m_scale);
                alpha = (int) Math.min(Math.max(lambda * alpha, 0), 255);
                textColor = m_textColor.getColorForState((ival == m_selected) ? (isPointerPressed() ? STATE_PRESSED : STATE_SELECTED) : STATE_UNSELECTED, 0);
                // Keeps the state color's RGB but replaces its alpha; the shadow color gets the
                // same alpha.
                m_paint.setColor((alpha << 24) | (0xFFFFFF & textColor));
                m_paint.setShadowLayer(m_shadowRadius, m_shadowDx, m_shadowDy, (alpha << 24) | (0xFFFFFF & m_shadowColor));
                c.drawText(str, 0, str.length(), x0, y0 + pDown, m_paint);

            }
            else
            {
                if (z > max && contains(X, Y, x0, y0, W, H, m_shadowRadius))
                {
                    max = z;
                    m_selected = ival;
                }
            }
        }
        return true;

    }

    private boolean update(Canvas c)
    {
        return visit(c, -1.0f, -1.0f);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (update(canvas))
        {
            boolean invalidate = false;
            if (isScaling())
            {
                scale();
                invalidate = true;
            }
            if (isMorphing())
            {
                morph();
                invalidate = true;
            }
            if (isAnimating())
            {
                _animate();
                invalidate = true;
            }
            if (invalidate) ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
