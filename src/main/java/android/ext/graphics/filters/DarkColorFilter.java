/*
 * Halves each RGB channel of drawn pixels, darkening them.
 */
package android.ext.graphics.filters;

import android.graphics.LightingColorFilter;

public class DarkColorFilter extends LightingColorFilter {

    public DarkColorFilter() {
        super(0x808080, 0x000000);
    }
}
