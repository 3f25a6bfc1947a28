/*
 * Extends ImageView with a foreground drawable placed by gravity, an offset copy of the image
 * drawn in the shadow color, rounded corners and a tint, all readable from layout attributes. draw
 * renders the image together with its shadow copy, either straight to the canvas or, when a corner
 * radius is set, into an offscreen bitmap that is then painted as a rounded rectangle. The
 * foreground is drawn last, on top. Several overrides keep the drawable's visibility in step with
 * the view on older API levels.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.graphics.BitmapFactory;
import android.ext.util.Config;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.solvarex.appygeekchina.R;

/** ImageView with a foreground drawable, a shadow layer, rounded corners and a tint attribute. */
public class ImageView_ extends ImageView
{
    private Drawable m_foreground;
    private int m_gravity;
    private float m_shadowRadius;
    private float m_shadowDx;
    private float m_shadowDy;
    private int m_shadowColor;
    private int m_radius;
    /**
     * Copy of the last filter set. getColorFilter reads it below API level 16, where ImageView has
     * no getColorFilter of its own.
     */
    private ColorFilter m_filter;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private RectF rect = new RectF();

    /**
     * Offscreen bitmap and its shader for rounded drawing, created lazily and kept while the view
     * size stays the same.
     */
    private Bitmap bmp = null;
    private BitmapShader shader = null;

    public ImageView_ (Context context)
    {
        this(context, null);
    }

    public ImageView_(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ImageView_(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Implement the backported attributes.
        Drawable foreground = null;
        int gravity = Gravity.TOP | Gravity.LEFT;
        float shadowRadius = 0;
        float shadowDx = 0;
        float shadowDy = 0;
        int shadowColor = 0;
        int radius = 0;
        ColorStateList tint = null;

        // Bind the values from the declared attributes (indices into R.styleable.ImageView).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageView, defStyle, 0);

        // Indices 0 to 7 are attribute positions in R.styleable.ImageView. The defaults give no
        // shadow, no radius and top-left gravity.
        foreground = a.getDrawable(0);
        gravity = a.getInt(6, gravity);
        shadowRadius = a.getFloat(4, 0);
        shadowDx = a.getFloat(2, 0);
        shadowDy = a.getFloat(3, 0);
        shadowColor = a.getColor(1, shadowColor);
        radius = a.getDimensionPixelSize(5, radius);

        tint = a.getColorStateList(7);

        a.recycle();

        // Apply the attributes.
        setForeground(foreground);
        setForegroundGravity(gravity);
        setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        setRadius(radius);

        if (tint != null)
        {
            // Only the tint's default color is used, applied as a plain color filter.
            setColorFilter(tint.getDefaultColor());
        }
    }

    @Override
    public void setImageDrawable(Drawable d)
    {
        super.setImageDrawable(d);
        updateDrawable(d);
    }

    /**
     * Below API level 19, a newly set drawable is marked visible only while the view itself is
     * VISIBLE.
     */
    private void updateDrawable(Drawable d)
    {
        // On API levels below 19, keep the drawable's visibility in sync with the view.
        if (Config.API_LEVEL < 19)
        {
            if (d != null)
            {
                d.setVisible(getVisibility() == VISIBLE, true);
            }
        }
    }

    @Override
    public void setForeground(Drawable d)
    {
        if (d != null)
        {
            // Bounds start at the intrinsic size; draw later repositions them by gravity.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }

        m_foreground = d;
    }

    @Override
    public Drawable getForeground()
    {
        return m_foreground;
    }

    @Override
    public void setForegroundGravity(int gravity)
    {
        m_gravity = gravity;
    }

    @Override
    public int getForegroundGravity()
    {
        return m_gravity;
    }

    public void setShadowLayer(float radius, float dx, float dy, int color)
    {
        m_shadowRadius = radius;
        m_shadowDx = dx;
        m_shadowDy = dy;
        m_shadowColor = color;
    }

    public float getShadowRadius()
    {
        return m_shadowRadius;
    }

    public float getShadowDx()
    {
        return m_shadowDx;
    }

    public float getShadowDy()
    {
        return m_shadowDy;
    }

    public int getShadowColor()
    {
        return m_shadowColor;
    }

    public void setRadius(int radius)
    {
        m_radius = radius;
    }

    public int getRadius()
    {
        return m_radius;
    }

    @Override
    public void setColorFilter(ColorFilter filter)
    {
        m_filter = filter;
        super.setColorFilter(filter);
    }

    @Override
    public ColorFilter getColorFilter()
    {
        // The stored copy is what super_draw restores after painting the shadow on API levels
        // below 16.
        return Config.API_LEVEL < 16 ? m_filter : super.getColorFilter();
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        showDrawable(visibility == VISIBLE);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        showDrawable(getVisibility() == VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        showDrawable(false);
    }

    private void showDrawable (boolean visible)
    {
        // Showing or hiding the drawable on attach, detach and visibility changes applies only up
        // to API level 14.
        if (Config.API_LEVEL <= 14)
        {
            Drawable d = getDrawable();

            if (d != null)
            {
                d.setVisible(visible, true);
            }
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        BitmapFactory.getMaximumSize(canvas);

        // With a positive radius the view is drawn into bmp and copied to the canvas as a rounded
        // rectangle through the shader. A zero or negative radius draws directly.
        if (m_radius > 0)
        {
            canvas.save();

            // Create/Update a bitmap and shader matching the view size.
            if (bmp == null || bmp.getWidth() != getWidth() || bmp.getHeight() != getHeight())
            {
                bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            // The reused bitmap is erased to transparent each frame, so earlier content does not
            // show through.
            bmp.eraseColor(0);
            Canvas bmpCanvas = new Canvas(bmp);

            // Draw the view content into the bitmap.
            super_draw(bmpCanvas);

            // Draw a rounded rectangle filled with the drawn bitmap.
            paint.setShader(shader);

            rect.set(0, 0, getWidth(), getHeight());
            // The same radius applies on both axes; for example, radius 10 rounds all four corners
            // of a 100 by 60 view by ten pixels.
            canvas.drawRoundRect(rect, m_radius, m_radius, paint);

            canvas.restore();
        }
        else
        {
            super_draw(canvas);
        }

        if (m_foreground != null)
        {
            Rect bounds = new Rect();
            // The foreground is placed after the rounding and is not clipped by it. For example,
            // with Gravity.CENTER a 24 by 24 foreground in a 100 by 100 view gets bounds from
            // 38,38 to 62,62.
            Gravity.apply(m_gravity, m_foreground.getIntrinsicWidth(), m_foreground.getIntrinsicHeight(), new Rect(0, 0, getWidth(), getHeight()), bounds);
            m_foreground.setBounds(bounds);
            m_foreground.draw(canvas);
        }
    }

    private void super_draw(Canvas canvas)
    {
        // A non-zero offset draws the view once shifted by dx and dy under the shadow color, then
        // again normally on top.
        if (m_shadowDx != 0.0f || m_shadowDy != 0.0f)
        {
            ColorFilter filter = getColorFilter();

            canvas.save();
            canvas.translate(m_shadowDx, m_shadowDy);

            // ImageView's setColorFilter(int) ends in the overridden setColorFilter(ColorFilter),
            // so m_filter briefly holds the shadow filter until the saved one is set back.
            setColorFilter(m_shadowColor);
            super.draw(canvas);
            setColorFilter(filter);

            canvas.restore();
        }

        super.draw(canvas);
    }
}
