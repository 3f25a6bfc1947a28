/*
 * Text label that paints a translucent dark rounded rectangle with a thin grey outline behind its
 * text. init sets a fixed look and allocates the paints and rectangle once, and onDraw reuses them
 * on every draw.
 */
package com.misavo.ssp.internal.adapters.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

public class RoundedTextView extends TextView {
    
    private RectF rect;
    private Paint fillPaint;
    private Paint strokePaint;
    
    public RoundedTextView(Context context) {
        super(context);
        init();
    }
    
    private void init(){
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setTextColor(Color.LTGRAY);
        this.setPadding(32, 18, 32, 18);
        this.setTextSize(14);
        
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF666666);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);
        
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xCC000000);
        
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is drawn only when there is text, so an empty label shows nothing; the
        // outline rectangle is inset by 2 pixels so the stroke stays inside the view, and the text
        // is drawn last, on top.
        if(getText().length() > 0){
            int width = getWidth();
            int height = getHeight();
            int radius = 6;
            rect.set(0, 0, width, height);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            rect.set(2, 2, width - 2, height - 2);
            canvas.drawRoundRect(rect, radius, radius, strokePaint);
        }
        super.onDraw(canvas);
    }
}
