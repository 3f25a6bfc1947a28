/*
 * Kinds of host view for an ad container. ExpandableAdContainer assigns only the web and scroll
 * kinds.
 */
package tv.melsadex.sdk.adContainer;

public enum AdContainerType {
    AdContainerListView,
    AdContainerWebView,
    AdContainerScrollView
}
