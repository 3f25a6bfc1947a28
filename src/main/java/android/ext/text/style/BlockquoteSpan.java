package android.ext.text.style;

import android.text.style.QuoteSpan;

/**
 * Block quote: a stripe of the given color and width, then a gap, before each line.
 */
public class BlockquoteSpan extends QuoteSpan {

	public BlockquoteSpan(int color, int stripeWidth, int gapWidth) {
		super(color, stripeWidth, gapWidth);
	}

}
