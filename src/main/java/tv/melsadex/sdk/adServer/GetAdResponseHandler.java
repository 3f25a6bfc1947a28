/*
 * Abstract GetAdListener base with no members; subclasses supply both callbacks.
 */
package tv.melsadex.sdk.adServer;

public abstract class GetAdResponseHandler implements GetAdListener{
}
