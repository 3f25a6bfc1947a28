/*
 * Halves each RGB channel, then adds 0x80, so every channel lands in the brighter half.
 */
package android.ext.graphics.filters;

import android.graphics.LightingColorFilter;

public class LightColorFilter extends LightingColorFilter {

    public LightColorFilter() {
        super(0x808080, 0x808080);
    }
}
