/*
 * Draws a placeholder avatar: the filled oval of the GradientDrawable base with the account's
 * uppercase initials centered over it in white. The initials are computed once in the constructor,
 * so later changes to the account's names do not show.
 */
package com.solvarex.appygeekchina.accounts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

public class DefaultIconDrawable extends GradientDrawable {

    public static final Typeface TYPEFACE = Typeface.DEFAULT;

    private Paint m_paint;
    private String m_text;

    public DefaultIconDrawable(Account account) {
        setShape(GradientDrawable.OVAL);
        setColor(0xff808080);

        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paint.setColor(Color.WHITE);
        m_paint.setTypeface(TYPEFACE);
        m_paint.setTextAlign(Paint.Align.CENTER);

        m_text = computeText(account.firstName, account.lastName);
    }

    /**
     * Takes the first character of each non-empty name: first "ann" and last "lee" give "AL"; with
     * both names empty the text is empty and only the oval is drawn.
     */
    private static String computeText(String firstName, String lastName) {
        StringBuffer buf = new StringBuffer();

        if (!Account.isEmpty(firstName)) buf.append(firstName.charAt(0));
        if (!Account.isEmpty(lastName)) buf.append(lastName.charAt(0));

        return buf.toString().toUpperCase();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Rect bounds = getBounds();
        // Text size is a third of the bounds height; dy moves the baseline down so the middle of
        // the glyphs sits at the vertical center.
        m_paint.setTextSize(bounds.height() / 3);
        float dy = (m_paint.descent() - m_paint.ascent()) / 2 - m_paint.descent();
        canvas.drawText(m_text, bounds.width() / 2, bounds.height() / 2 + dy, m_paint);
    }

}
