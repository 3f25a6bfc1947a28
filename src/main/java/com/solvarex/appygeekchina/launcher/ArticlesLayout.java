/*
 * Gives article spans on a six-by-six unit grid, picking the portrait or landscape tables once, at
 * construction. Each table row serves a section of 1 to 5 articles and holds a column and row span
 * pair per article. getSpan therefore reads SPANS[size - 1][index * 2 + offset]; for example, the
 * third of three portrait articles gets 3 columns by 2 rows.
 */
package com.solvarex.appygeekchina.launcher;

import android.content.Context;
import android.ext.util.Config;

////////////////////////////////////////////////////////////////////////////////////////////////////
// ArticlesLayout
////////////////////////////////////////////////////////////////////////////////////////////////////

public class ArticlesLayout {
    private static final int[][] SPANS_PORT = new int[][]{
            {6, 2},
            {6, 2, 6, 2},
            {6, 2, 3, 2, 3, 2},
            {3, 2, 3, 2, 3, 2, 3, 2},
            {3, 2, 3, 2, 6, 2, 3, 2, 3, 2}
    };
    private static final int[][] SPANS_LAND = new int[][]{
            {6, 6},
            {3, 6, 3, 6},
            {2, 6, 2, 6, 2, 6},
            {3, 3, 3, 3, 3, 3, 3, 3},
            {3, 3, 3, 3, 2, 3, 2, 3, 2, 3}
    };

    private int[][] SPANS;

    public ArticlesLayout(Context context) {
        boolean landscape = Config.isLandscape(context);
        SPANS = (landscape) ? SPANS_LAND : SPANS_PORT;
    }

    public int getMaxColSpan() {
        return 6;
    }

    public int getMaxRowSpan() {
        return 6;
    }

    public int getColSpan(int index, int size) {
        return getSpan(index, size, 0);
    }

    public int getRowSpan(int index, int size) {
        return getSpan(index, size, 1);
    }

    /**
     * size must be between 1 and 5 and index below size, or the array access throws.
     */
    private int getSpan(int index, int size, int offset) {
        return SPANS[size - 1][index * 2 + offset];
    }
}
