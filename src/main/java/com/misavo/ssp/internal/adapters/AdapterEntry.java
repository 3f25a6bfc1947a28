/*
 * Fixed table pairing each adapter implementation with its network and placement type;
 * AdapterRegistry walks it once when loaded to decide which entries are usable, then looks entries
 * up by network and placement.
 */
package com.misavo.ssp.internal.adapters;

import com.misavo.ssp.internal.server.AdPlacementType;

/**
 * List of Ad adapters supported by this SDK
 *
 */
public enum AdapterEntry {
    /**
     * Entries built from a Class refer to adapters in this package, so their class needs no lookup
     * by name.
     */
    ANBANNER(ViewBannerAdapter.class, AdNetwork.AN, AdPlacementType.BANNER),
    ANINTERSTITIAL(WebInterstitialAdapter.class, AdNetwork.AN, AdPlacementType.INTERSTITIAL),
    HTMLBANNER(MraidBannerAdapter.class, AdNetwork.HTML, AdPlacementType.BANNER),
    HTMLINTERSTITIAL(HtmlVideoInterstitialAdapter.class, AdNetwork.HTML, AdPlacementType.INTERSTITIAL),
    LRINSTREAM(LinearInstreamAdapter.class, AdNetwork.LR, AdPlacementType.INSTREAM),
    LRINTERSTITIAL(LrVideoInterstitialAdapter.class, AdNetwork.LR, AdPlacementType.INTERSTITIAL),
    LRNATIVE(LrNativeAdapter.class, AdNetwork.LR, AdPlacementType.NATIVE),
    /**
     * Entries built from a class name point at adapters outside this package that are resolved by
     * reflection; if the class is absent at runtime, the registry leaves the entry out.
     */
    ADCOINSTREAM("com.misavo.ads.adapters.adco.AdColonyAdapter", AdNetwork.ADCO, AdPlacementType.INSTREAM),
    ADCOINTERSTITIAL("com.misavo.ads.adapters.adco.AdColonyInterstitialAdapter", AdNetwork.ADCO, AdPlacementType.INTERSTITIAL),
    ADCONATIVE("com.misavo.ads.adapters.adco.AdColonyNativeAdapter", AdNetwork.ADCO, AdPlacementType.NATIVE),
    ADMOBANNER("com.misavo.ads.adapters.admob.AdMobBannerAdapter", AdNetwork.ADMO, AdPlacementType.BANNER),
    ADMOINTERSTITIAL("com.misavo.ads.adapters.admob.AdMobInterstitialAdapter", AdNetwork.ADMO, AdPlacementType.INTERSTITIAL),
    ADMONATIVE("com.misavo.ads.adapters.admob.AdMobNativeAdapter", AdNetwork.ADMO, AdPlacementType.NATIVE),
    MPUBBANNER("com.misavo.ads.adapters.mopub.MoPubBannerAdapter", AdNetwork.MPUB, AdPlacementType.BANNER),
    MPUBINTERSTITIAL("com.misavo.ads.adapters.mopub.MoPubInterstitialAdapter", AdNetwork.MPUB, AdPlacementType.INTERSTITIAL),
    MPUBNATIVE("com.misavo.ads.adapters.mopub.MoPubNativeAdapter", AdNetwork.MPUB, AdPlacementType.NATIVE),
    GIMAINSTREAM("com.misavo.ads.adapters.gima.GoogleIMA3Adapter", AdNetwork.GIMA, AdPlacementType.INSTREAM),
    GIMAINTERSTITIAL("com.misavo.ads.adapters.gima.GoogleIMA3InterstitialAdapter", AdNetwork.GIMA, AdPlacementType.INTERSTITIAL),
    FLURRYNATIVE("com.misavo.ads.adapters.flurry.FlurryNativeAdapter", AdNetwork.FLR, AdPlacementType.NATIVE),
    INMBNATIVE("com.misavo.ads.adapters.inmobi.InMobiNativeAdapter", AdNetwork.INMB, AdPlacementType.NATIVE);
    /**
     * Leaves className null; the registry uses adapterClass directly.
     */
    AdapterEntry(Class<?> adapterClass, AdNetwork network, AdPlacementType placement) {
        this.adapterClass = adapterClass;
        this.network = network;
        this.placement = placement;
    }

    /**
     * Leaves adapterClass null; the registry resolves className with Class.forName when it loads
     * and again on each createAdapter call.
     */
    AdapterEntry(String className, AdNetwork network, AdPlacementType placement) {
        this.className = className;
        this.network = network;
        this.placement = placement;
    }

    /**
     * Exactly one of adapterClass and className is set for each entry, and each network and
     * placement pair occurs in only one entry, so a lookup by that pair finds at most one match.
     */
    public Class<?> adapterClass;
    public AdNetwork network;
    public String className;
    public AdPlacementType placement;
}
