/*
 * Wraps a single GridView, given orientation 0, that fills this frame, and exposes the grid's
 * settings with rows and columns swapped. An optional transform matrix is applied to everything
 * drawn. Its inverse maps incoming touch points back into the grid's untransformed coordinates, so
 * hit testing matches what appears on screen. onLayout moves the matrix's pivot to the left edge,
 * halfway down, and builds the inverse once. Drawing can also be forced through an anti-aliasing
 * filter.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.solvarex.appygeekchina.R;

public class Gallery3d extends FrameLayout
{
    /**
     * Sole child, created in initView; every setter and getter here forwards to it.
     */
    private GridView m_grid;
	/**
	 * Transform applied to the children when drawing; its inverse m_invert is built during layout
	 * and used to map touch points.
	 */
	private Matrix m_matrix;
	private Matrix m_invert;
	private boolean m_antiAlias;

	public Gallery3d(Context context)
	{
		this(context, null);
	}

	public Gallery3d(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public Gallery3d(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		
        final int rowCount, columnWidth, rowHeight, selector, horizontalSpacing, verticalSpacing;
        final boolean drawSelectorOnTop;
        final Drawable divider;
        
        {
        	// Only attributes actually present are visited through getIndexCount, so absent ones
        	// keep the defaults below: one row, column width and row height of -1, no selector,
        	// spacing 0 and no divider. Values go to temporaries first because the outer locals
        	// are final and can be assigned only once.
        	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gallery3d, defStyle, 0);
			final int count = a.getIndexCount();
			
        	int rowCount1 = 1;
        	int columnWidth1 = -1;
        	int rowHeight1 = -1;
        	int selector1 = 0;
        	boolean drawSelectorOnTop1 = false;
        	int horizontalSpacing1 = 0;
        	int verticalSpacing1 = 0;
        	Drawable divider1 = null;
        	
			for (int i = 0; i < count; ++i)
			{
				final int attr = a.getIndex(i);
				
	            switch (attr)
				{
				case R.styleable.Gallery3d_android_listSelector:
					selector1 = a.getResourceId(attr, selector1);
					break;
				case R.styleable.Gallery3d_android_drawSelectorOnTop:
					drawSelectorOnTop1 = a.getBoolean(attr, drawSelectorOnTop1);
					break;
				case R.styleable.Gallery3d_android_horizontalSpacing:
					horizontalSpacing1 = a.getDimensionPixelOffset(attr, horizontalSpacing1);
					break;
				case R.styleable.Gallery3d_android_verticalSpacing:
					verticalSpacing1 = a.getDimensionPixelOffset(attr, verticalSpacing1);
					break;
				case R.styleable.Gallery3d_android_columnWidth:
					columnWidth1 = a.getDimensionPixelOffset(attr, columnWidth1);
					break;
				case R.styleable.Gallery3d_android_divider:
					divider1 = a.getDrawable(attr);
					break;
				case R.styleable.Gallery3d_android_rowHeight:
					rowHeight1 = a.getDimensionPixelOffset(attr, rowHeight1);
					break;
	            case R.styleable.Gallery3d_android_rowCount:
	            	rowCount1 = a.getInt(attr, rowCount1);
	                break;
	            }
			}
			
			a.recycle();
			
			rowCount = rowCount1;
			columnWidth = columnWidth1;
			rowHeight = rowHeight1;
			selector = selector1;
			drawSelectorOnTop = drawSelectorOnTop1;
			horizontalSpacing = horizontalSpacing1;
			verticalSpacing = verticalSpacing1;
			divider = divider1;
        }
        
        // The grid must exist before the setters below run, since each of them dereferences
        // m_grid.
        initView(context);
        
        // rows and columns are swapped because the inner grid is horizontal
        {
	        setRowCount(rowCount);
	        setColumnWidth(columnWidth);
	        setRowHeight(rowHeight);
	        setSelector(selector);
	        setDrawSelectorOnTop(drawSelectorOnTop);
	        setHorizontalSpacing(horizontalSpacing);
	        setVerticalSpacing(verticalSpacing);
	        setDivider(divider);
        }
	}
	
	private void initView(Context context)
	{
        m_grid = new GridView(context);
        m_grid.setOrientation(0);
        addView(m_grid, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setRowCount(int rowCount)
	{
		m_grid.setNumColumns(rowCount);
	}

	public int getRowCount()
	{
		return m_grid.getNumColumns();
	}

	public void setColumnWidth(int columnWidth)
	{
		m_grid.setRowHeight(columnWidth);
	}

	public int getColumnWidth()
	{
		return m_grid.getRowHeight();
	}

	public void setRowHeight(int rowHeight)
	{
		m_grid.setColumnWidth(rowHeight);
	}

	public int getRowHeight()
	{
		return m_grid.getColumnWidth();
	}
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        
        // Runs only once, because m_invert stays non-null afterwards, so later size changes keep
        // the first pivot. The pre/post translate pair makes the matrix act about (0, py) instead
        // of the origin; for a height of 400, py is 200.
        if (m_matrix != null && m_invert == null)
        {
        	final float px = 0;
        	final float py = (b - t) / 2.0f;
        	m_matrix.preTranslate(-px, -py);
        	m_matrix.postTranslate(px, py);
        	
        	m_invert = new Matrix();
        	m_matrix.invert(m_invert);
        }
    }

    public void setAntiAlias(boolean antiAlias)
    {
		m_antiAlias = antiAlias;
    }
    
    public void setSelector(int resourceId)
    {
    	m_grid.setSelector(resourceId);
    }

    public void setDrawSelectorOnTop(boolean onTop)
    {
    	m_grid.setDrawSelectorOnTop(onTop);
    }

    public void setHorizontalSpacing(int horizontalSpacing)
    {
    	m_grid.setHorizontalSpacing(horizontalSpacing);
    }

    public int getHorizontalSpacing()
    {
    	return m_grid.getHorizontalSpacing();
    }

    public void setVerticalSpacing(int verticalSpacing)
    {
    	m_grid.setVerticalSpacing(verticalSpacing);
    }

    public int getVerticalSpacing()
    {
    	return m_grid.getVerticalSpacing();
    }

    public void setDivider(Drawable divider)
    {
    	m_grid.setDivider(divider);
    }

    public void setAdapter(ArrayAdapter adapter)
    {
    	m_grid.setAdapter(adapter);
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		// The original coordinates are kept because the event object belongs to the caller, and
		// its location is restored after dispatch.
		final float old_x = e.getX();
		final float old_y = e.getY();
		
		if (m_matrix != null)
		{
			// The inverse mapping turns a screen point into the grid's untransformed space, where
			// the children are actually laid out.
			final float[] point = new float[] { old_x, old_y };
			m_invert.mapPoints(point);
			e.setLocation(point[0], point[1]);
		}
		
		final boolean result = super.dispatchTouchEvent(e);
		
		e.setLocation(old_x, old_y);
		return result;
	}
    
	/**
	 * Clears no paint flags and sets ANTI_ALIAS_FLAG on every paint drawn through the canvas.
	 */
	private static final DrawFilter ANTI_ALIAS_FILTER = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
	
    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // save and restore scope the concat so the matrix does not carry over to later drawing;
        // the draw filter is reinstated separately after restore.
        canvas.save();
        
        final DrawFilter oldFilter = canvas.getDrawFilter();
        
        if (m_matrix != null)
        	canvas.concat(m_matrix);
        
        if (m_antiAlias)
        	canvas.setDrawFilter(ANTI_ALIAS_FILTER);
        
        super.dispatchDraw(canvas);
        canvas.restore();
        canvas.setDrawFilter(oldFilter);
    }
    
    public void recycle()
    {
    	m_grid.recycle();
    }
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		m_grid.setOnItemClickListener(listener);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
	{
		m_grid.setOnItemLongClickListener(listener);
	}
	
	public void setOnVisibilityChangeListener(GridView.OnVisibilityChangeListener listener)
	{
		m_grid.setOnVisibilityChangeListener(listener);
	}
}
