package android.ext.widget;

import android.content.Context;
import android.ext.content.res.ResourcesUtils;
import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeLoadMoreTrigger;
import com.aspsine.swipetoloadlayout.SwipeRefreshTrigger;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.aspsine.swipetoloadlayout.SwipeTrigger;

/**
 * Draws a round badge holding a back arrow, with optional text beside it, for use as the header or
 * the footer of SwipeBackLayout. Sizes start in dp and are turned into pixels in the constructor,
 * and the type decides which side gets the margin. During a drag, onMove rotates and fades the
 * arrow in; once complete, it scales the badge by the same eased ratio. Any visibility change also
 * asks the parent to hand its id to the content layout.
 */
class SwipeBackHeaderView extends LinearLayout implements SwipeLoadMoreTrigger, SwipeRefreshTrigger, SwipeTrigger
{
	private int m_type;
	private ImageView m_circle;
	private TextView m_text;

	/**
	 * Defaults only. The theme colors replace the colors, and the dp values are multiplied by
	 * density in the constructor.
	 */
	private int CIRCLE_BACKGROUND = Color.WHITE;
	private int CIRCLE_COLOR = Color.BLACK;
	private int CIRCLE_MARGIN = 16;
	private int CIRCLE_DIAMETER = 40;
	private int CIRCLE_ELEVATION = 6;
	private int CIRCLE_PADDING = 6;

	private int TEXT_COLOR = Color.WHITE;
	private int TEXT_SHADOW = Color.BLACK;
	/**
	 * Left unconverted because setTextSize(float) already takes scaled pixels.
	 */
	private int TEXT_SIZE = 20;
	private int TEXT_PADDING = 8;
	
	public SwipeBackHeaderView(Context context)
	{
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		CIRCLE_BACKGROUND = ResourcesUtils.getColor(context, android.R.attr.colorBackground);
		CIRCLE_COLOR = ResourcesUtils.getColorStateList(context, android.R.attr.textColorPrimary).getDefaultColor();
		float dp2px = context.getResources().getDisplayMetrics().density;
		// The cast truncates, so at density 2.0 the margin becomes 32 px and the diameter 80 px.
		CIRCLE_MARGIN = (int)(CIRCLE_MARGIN * dp2px);
		CIRCLE_DIAMETER = (int)(CIRCLE_DIAMETER * dp2px);
		CIRCLE_ELEVATION = (int)(CIRCLE_ELEVATION * dp2px);
		CIRCLE_PADDING = (int)(CIRCLE_PADDING * dp2px);
		TEXT_PADDING = (int)(TEXT_PADDING * dp2px);
		
		// Must run after the conversions so the padding uses pixel values.
		setType(0);
		setLayoutParams(new SwipeToLoadLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Lets the badge and its elevation shadow draw past this view's bounds and padding.
		setClipChildren(false);
		setClipToPadding(false);
		
		ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
		circleDrawable.getPaint().setColor(CIRCLE_BACKGROUND);
		circleDrawable.getPaint().setStyle(Paint.Style.FILL);
		circleDrawable.getPaint().setAntiAlias(true);

		m_circle = new ImageView(context);
		m_circle.setLayoutParams(new LinearLayout.LayoutParams(CIRCLE_DIAMETER, CIRCLE_DIAMETER));
		m_circle.setBackgroundDrawable(circleDrawable);
		m_circle.setImageResource(android.ext.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		m_circle.setColorFilter(CIRCLE_COLOR);
		// setElevation exists only from API 21.
		if (Config.API_LEVEL >= 21)
			m_circle.setElevation(CIRCLE_ELEVATION);
		m_circle.setPadding(CIRCLE_PADDING, CIRCLE_PADDING, CIRCLE_PADDING, CIRCLE_PADDING);
		addView(m_circle);
		
		m_text = new TextView(context);
		m_text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		m_text.setTextSize(TEXT_SIZE);
		m_text.setTextColor(TEXT_COLOR);
		m_text.setShadowLayer(2, 1, 1, TEXT_SHADOW);
		m_text.setPadding(TEXT_PADDING, 0, 0, 0);
		// Hidden until setText receives a non-null string.
		m_text.setVisibility(GONE);
		addView(m_text);
	}
	
	public void setType(int type)
	{
		m_type = type;
		updatePadding();
	}

	private void updatePadding()
	{
		// 0 = header, 1 = footer
		switch (m_type)
		{
			// A header puts the margin above the badge and the elevation below it; a footer does
			// the reverse. Any other type leaves the padding unchanged.
			case 0:	setPadding(0, CIRCLE_MARGIN, 0, CIRCLE_ELEVATION); break;
			case 1: setPadding(0, CIRCLE_ELEVATION, 0, CIRCLE_MARGIN); break;
		}
	}

	public void setIcon(int resourceId)
	{
		m_circle.setImageResource(resourceId);
	}
	
	public void setText(String text)
	{
		m_text.setText(text);
		// Null hides the label, while an empty string keeps it visible but blank.
		m_text.setVisibility(text != null ? VISIBLE : GONE);
	}
	
	@Override
	public void onLoadMore()
	{
		
	}

	@Override
	public void onComplete()
	{
		
	}

	@Override
	public void onPrepare()
	{
		// Restores the full size left shrunk by the previous completed pull.
		m_circle.setScaleX(1.0f);
		m_circle.setScaleY(1.0f);
	}

	@Override
	public void onMove(int y, boolean isComplete, boolean isAutomatic)
	{
		// The drag is eased with a sine. Half the view height gives sin(π/4) ≈ 0.707, which is
		// about 53° of rotation and alpha 180. Any drag of at least the full height, or a height
		// of 0 (Infinity or NaN fails the test), gives ratio 1.
		float ratio = (float)Math.abs(y) / getHeight();
		if (ratio < 1.0f)
			ratio = (float)Math.sin(ratio * Math.PI / 2);
		else ratio = 1.0f;
		
		if (!isComplete)
		{
			m_circle.setRotation((1.0f - ratio) * 180);
			m_circle.setImageAlpha((int)(ratio * 255));
		}
		else
		{
			// While completing, the badge shrinks as the ratio falls back toward 0.
			m_circle.setScaleX(ratio);
			m_circle.setScaleY(ratio);
		}
	}

	@Override
	public void onRelease()
	{
		
	}

	@Override
	public void onRefresh()
	{
		
	}

	@Override
	public void onReset()
	{
		
	}

	@Override
	public void setVisibility(int visibility)
	{
		if (getParent() != null)
		{
			// The cast requires the parent to be a SwipeBackLayout. The id handover runs before
			// the visibility itself changes.
			SwipeBackLayout layout = (SwipeBackLayout)getParent();
			layout.onPostFinishInflate();
		}

		super.setVisibility(visibility);
	}
}
