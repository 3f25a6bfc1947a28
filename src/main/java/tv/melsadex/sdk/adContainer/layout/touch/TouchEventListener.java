/*
 * Callbacks for a detected tap and for any scroll.
 */
package tv.melsadex.sdk.adContainer.layout.touch;

public interface TouchEventListener {

    void onTap();

    void onScroll();
}
