/*
 * Marker interface with no methods, so implementing it adds no behaviour.
 */
package tv.melsadex.sdk.adContainer;

public interface AdMovedListener {
}
