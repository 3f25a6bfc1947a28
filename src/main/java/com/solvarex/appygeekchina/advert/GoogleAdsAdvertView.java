/*
 * Displays Google banner ads and interstitials inside the shared AdvertView framework, with three
 * concrete variants nested at the bottom: SearchAds, DoubleClick and AdMob. When the type is
 * nonzero, the constructor builds the variant's banner view through getAdView. load then asks the
 * variant for a request wrapper, adds the location, and hands it either to a fresh interstitial or
 * to that banner view. Each ad gets a ListenerWrapper that routes SDK callbacks to handleAdLoaded
 * or handleAdFailedToLoad, which report through notifySuccess or notifyFailure. Private wrapper
 * interfaces hide the differing SDK classes, and each variant must pair its request type with its
 * own ad wrappers because the wrappers cast the request back.
 */
package com.solvarex.appygeekchina.advert;

import android.content.ComponentName;
import android.content.Context;
import android.ext.app.Activity;
import android.ext.util.Config;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

/**
 * Subclasses supply the three factory methods. The constructor is private, so only the nested
 * SearchAds, DoubleClick and AdMob classes can extend this class.
 */
public abstract class GoogleAdsAdvertView extends AdvertView {

   /**
    * Banner view built once in the constructor and reused by every non-interstitial load. It is
    * null when the type is 0, and getView, pause and destroy all check for that.
    */
   private AdViewWrapper m_adview;

   private GoogleAdsAdvertView(Activity activity, int ordinal, String adType, int type) {
      super(activity, ordinal, adType, type);

      if (type != 0) {
         AdSize size = null;
         // The size comes from getFullType(), not from the type argument: 1 gives a banner, 2 a
         // medium rectangle, 3 a full banner and 4 a leaderboard. Any other value leaves size
         // null, and that null is what reaches setAdSize.
         switch (getFullType()) {
         case 1:
            size = AdSize.BANNER;
            break;
         case 2:
            size = AdSize.MEDIUM_RECTANGLE;
            break;
         case 4:
            size = AdSize.LEADERBOARD;
            break;
         case 3:
            size = AdSize.FULL_BANNER;
            break;
         default:
            break;
         }
         // getAdView is a subclass method called from the superclass constructor, so it runs
         // before any subclass field initialisers. The shown implementations only wrap a new SDK
         // view around the context and need no instance state.
         m_adview = getAdView(getContext());
         m_adview.setAdSize(size);
      }
   }

   @Override
   protected View getView() {
      return m_adview != null ? m_adview.getView() : null;
   }

   @Override
   protected void load(String adUnitId, String params) {
      // API level 9 is Android 2.3; older devices report failure at once without building a
      // request.
      if (Config.API_LEVEL < 9) {
         Log.w("Ads", "Android 2.3 required");
         notifyFailure();
         return;
      }

      RequestWrapper request;
      // getAdRequest throws IllegalArgumentException for a request that should not be made, such
      // as a SearchAds request with no keyword, an unknown calling activity or an intent already
      // handled. Each of these becomes a logged failure rather than a crash.
      try {
         request = getAdRequest(params);
      } catch (IllegalArgumentException e) {
         Log.w("Ads", "" + e.getMessage());
         notifyFailure();
         return;
      }
      // The location is set after the subclass has built its request, so every variant gets it.
      // The builder is only turned into a real request inside the wrapper's loadAd.
      request.setLocation(getLocation());

      // Interstitials get a new wrapper on each load, while banners reuse m_adview. In both cases
      // the listener keeps the wrapper, so the callbacks can tell which kind of ad answered.
      if (isInterstitial()) {
         final InterstitialWrapper ad = getInterstitialAd(getContext());

         ad.setAdUnitId(adUnitId);
         ad.setAdListener(new ListenerWrapper(ad));
         ad.loadAd(request);

      } else {
         final AdViewWrapper ad = m_adview;

         ad.setAdUnitId(adUnitId);
         ad.setAdListener(new ListenerWrapper(ad));
         ad.loadAd(request);
      }
   }

   /**
    * An interstitial is shown as soon as it has loaded, before success is reported. A banner needs
    * no extra step because its view is already reachable through getView.
    */
   private void handleAdLoaded(AdWrapper ad) {
      Log.d("Ads", "Ad loaded");
      if (ad instanceof InterstitialWrapper) {
         ((InterstitialWrapper) ad).show();
      }
      notifySuccess();
   }

   /**
    * A failed banner has its view destroyed before the failure is reported; a failed interstitial
    * is not kept anywhere and is simply dropped.
    */
   private void handleAdFailedToLoad(AdWrapper ad, int errorCode) {
      Log.d("Ads", "Ad failed (error=" + errorCode + ")");
      if (ad instanceof AdViewWrapper) {
         ((AdViewWrapper) ad).destroy();
      }
      notifyFailure();
   }

   /**
    * Open, close and leave-application callbacks reach these handlers but change no state and
    * report nothing.
    */
   private void handleAdOpened(AdWrapper ad) {}

   private void handleAdClosed(AdWrapper ad) {}

   private void handleAdLeftApplication(AdWrapper ad) {}

   /**
    * Pausing only detaches the banner view; an instance without one just logs.
    */
   @Override
   public void pause() {
      Log.d("Ads", "Ad paused");
      if (m_adview != null) {
         detach();
      }
   }

   /**
    * Only the banner view is destroyed. Interstitials are never stored in a field, so there is
    * nothing else here to release.
    */
   @Override
   protected void destroy() {
      if (m_adview != null) {
         m_adview.destroy();
      }
   }

   /**
    * Return the appropriate RequestWrapper for the given params.
    */
   protected abstract RequestWrapper getAdRequest(String params);

   /**
    * Return the appropriate AdViewWrapper for the given context.
    */
   protected abstract AdViewWrapper getAdView(Context context);

   /**
    * Return the appropriate InterstitialWrapper for the given
    * context.
    */
   protected abstract InterstitialWrapper getInterstitialAd(Context context);

   /**
    * Adapts the SDK's AdListener to this view. Each listener is bound to the single ad it was set
    * on, so the handlers can tell an interstitial from a banner with instanceof.
    */
   private class ListenerWrapper extends AdListener {

      private AdWrapper ad;

      public ListenerWrapper(AdWrapper ad) {
         this.ad = ad;
      }

      @Override
      public void onAdLoaded() {
         GoogleAdsAdvertView.this.handleAdLoaded(ad);
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
         GoogleAdsAdvertView.this.handleAdFailedToLoad(ad, errorCode);
      }

      @Override
      public void onAdOpened() {
         GoogleAdsAdvertView.this.handleAdOpened(ad);
      }

      @Override
      public void onAdClosed() {
         GoogleAdsAdvertView.this.handleAdClosed(ad);
      }

      @Override
      public void onAdLeftApplication() {
         GoogleAdsAdvertView.this.handleAdLeftApplication(ad);
      }
   }

   // *********************************************************************************
   // *                                                                               *
   // * REQUEST WRAPPERS                                                              *
   // *                                                                               *
   // *********************************************************************************

   private interface RequestWrapper {

      /**
       * The only setting shared by every request type. All other builder calls are made directly
       * on the concrete builder by the subclass that created it.
       */
      void setLocation(Location location);
   }

   /**
    * Holds a Search Ads builder. SearchAdViewWrapper casts requests back to this type, so it pairs
    * only with SearchAds.
    */
   private static class SearchRequest implements RequestWrapper {

      private SearchAdRequest.Builder builder = new SearchAdRequest.Builder();

      @Override
      public void setLocation(Location location) {
         builder.setLocation(location);
      }
   }

   /**
    * Shared by PublisherAdViewWrapper and PublisherInterstitialWrapper, which both cast to it;
    * DoubleClick fills in its custom targeting.
    */
   private static class PublisherRequest implements RequestWrapper {

      private PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

      @Override
      public void setLocation(Location location) {
         builder.setLocation(location);
      }
   }

   /**
    * Used by the AdMob banner and interstitial wrappers; AdMob adds nothing to it beyond the
    * location.
    */
   private static class AdMobRequest implements RequestWrapper {

      private AdRequest.Builder builder = new AdRequest.Builder();

      @Override
      public void setLocation(Location location) {
         builder.setLocation(location);
      }
   }

   // *********************************************************************************
   // *                                                                               *
   // * WRAPPERS                                                                      *
   // *                                                                               *
   // *********************************************************************************

   private interface AdWrapper {

      void setAdUnitId(String adUnitId);

      void setAdListener(AdListener listener);

      /**
       * Each implementation casts the request to its matching builder type and builds it only at
       * this point. Passing a request from another variant throws ClassCastException.
       */
      void loadAd(RequestWrapper request);
   }

   /**
    * Banner-style ads: each owns a View that the advert displays, takes a size, and is destroyed
    * on failure or in destroy().
    */
   private interface AdViewWrapper extends AdWrapper {

      View getView();

      void setAdSize(AdSize size);

      void destroy();
   }

   /**
    * Full-screen ads have no view or size; handleAdLoaded calls show once loading succeeds.
    */
   private interface InterstitialWrapper extends AdWrapper {

      void show();
   }

   private static class SearchAdViewWrapper implements AdViewWrapper {

      private SearchAdView ad;

      public SearchAdViewWrapper(Context context) {
         ad = new SearchAdView(context);
      }

      @Override
      public View getView() {
         return ad;
      }

      @Override
      public void setAdSize(AdSize size) {
         ad.setAdSize(size);
      }

      @Override
      public void setAdUnitId(String adUnitId) {
         ad.setAdUnitId(adUnitId);
      }

      @Override
      public void setAdListener(AdListener listener) {
         ad.setAdListener(listener);
      }

      @Override
      public void loadAd(RequestWrapper request) {
         // Building here, at load time, includes the query, channels, colours and location that
         // were set on the builder earlier.
         ad.loadAd(((SearchRequest) request).builder.build());
      }

      @Override
      public void destroy() {
         ad.destroy();
      }
   }

   private static class PublisherAdViewWrapper implements AdViewWrapper {

      private PublisherAdView ad;

      public PublisherAdViewWrapper(Context context) {
         ad = new PublisherAdView(context);
      }

      @Override
      public View getView() {
         return ad;
      }

      /**
       * Publisher views take a list of accepted sizes rather than a single one; every size other
       * than BANNER is passed on its own.
       */
      @Override
      public void setAdSize(AdSize size) {
         if (size == AdSize.BANNER) {
            // Banners also accept 300x50 and 300x75 creatives.
            ad.setAdSizes(size, new AdSize(300, 50), new AdSize(300, 75));

         } else {
            ad.setAdSizes(size);
         }
      }

      @Override
      public void setAdUnitId(String adUnitId) {
         ad.setAdUnitId(adUnitId);
      }

      @Override
      public void setAdListener(AdListener listener) {
         ad.setAdListener(listener);
      }

      @Override
      public void loadAd(RequestWrapper request) {
         ad.loadAd(((PublisherRequest) request).builder.build());
      }

      @Override
      public void destroy() {
         ad.destroy();
      }
   }

   private static class AdMobAdViewWrapper implements AdViewWrapper {

      private AdView ad;

      public AdMobAdViewWrapper(Context context) {
         ad = new AdView(context);
      }

      @Override
      public View getView() {
         return ad;
      }

      @Override
      public void setAdSize(AdSize size) {
         ad.setAdSize(size);
      }

      @Override
      public void setAdUnitId(String adUnitId) {
         ad.setAdUnitId(adUnitId);
      }

      @Override
      public void setAdListener(AdListener listener) {
         ad.setAdListener(listener);
      }

      @Override
      public void loadAd(RequestWrapper request) {
         ad.loadAd(((AdMobRequest) request).builder.build());
      }

      @Override
      public void destroy() {
         ad.destroy();
      }
   }

   /**
    * load creates a new one of these on every interstitial load and never stores it.
    */
   private static class PublisherInterstitialWrapper implements InterstitialWrapper {

      private PublisherInterstitialAd ad;

      public PublisherInterstitialWrapper(Context context) {
         ad = new PublisherInterstitialAd(context);
      }

      @Override
      public void setAdUnitId(String adUnitId) {
         ad.setAdUnitId(adUnitId);
      }

      @Override
      public void setAdListener(AdListener listener) {
         ad.setAdListener(listener);
      }

      @Override
      public void loadAd(RequestWrapper request) {
         ad.loadAd(((PublisherRequest) request).builder.build());
      }

      @Override
      public void show() {
         ad.show();
      }
   }

   /**
    * As with the publisher interstitial, load creates a new one per load and never stores it.
    */
   private static class AdMobInterstitialWrapper implements InterstitialWrapper {

      private InterstitialAd ad;

      public AdMobInterstitialWrapper(Context context) {
         ad = new InterstitialAd(context);
      }

      @Override
      public void setAdUnitId(String adUnitId) {
         ad.setAdUnitId(adUnitId);
      }

      @Override
      public void setAdListener(AdListener listener) {
         ad.setAdListener(listener);
      }

      @Override
      public void loadAd(RequestWrapper request) {
         ad.loadAd(((AdMobRequest) request).builder.build());
      }

      @Override
      public void show() {
         ad.show();
      }
   }

   // *********************************************************************************
   // *                                                                               *
   // * CONCRETE ADVERTS                                                              *
   // *                                                                               *
   // *********************************************************************************

   /**
    * Concrete implementation for adverts that uses Google Search
    * Ads.
    */
   public static class SearchAds extends GoogleAdsAdvertView {

      /**
       * Indices 0 and 1 are the ends of the background gradient, 2 is the header text colour, 3
       * the description text colour and 4 the anchor text colour, as applied at the end of
       * getAdRequest.
       */
      private static final int[] LIGHT_COLORS = new int[] {0xffc0c0c0, 0xffffffff, 0xff000000, 0xff000000, 0xff089848};
      private static final int[] DARK_COLORS = new int[] {0xff404040, 0xff000000, 0xffffffff, 0xffffffff, 0xff089848};

      /**
       * Hash code of the last intent a request was built for. Because it is static, it is shared
       * by all SearchAds instances; it starts at 0.
       */
      private static int m_hashCode;

      /**
       * Get default parameters.
       */
      public static void getDefaultParams(String[] params, int type) {
         // 31 is this variant's ordinal, the same value passed to the superclass constructor and
         // matched in the static getDefaultParams.
         getDefaultParams(31, params, type);
      }

      /**
       * A new instance of class.
       */
      public SearchAds(Activity activity, int type) {
         super(activity, 31, "AdsForSearch", type);
      }

      @Override
      public AdViewWrapper getAdView(Context context) {
         return new SearchAdViewWrapper(context);
      }

      /**
       * This variant offers banners only, so any interstitial load of it ends in this exception.
       */
      @Override
      public InterstitialWrapper getInterstitialAd(Context context) {
         throw new IllegalArgumentException("SearchAds does not support interstitials");
      }

      @Override
      public RequestWrapper getAdRequest(String params) {
         SearchRequest request = new SearchRequest();

         // The first keyword is used as the search query.
         final ArrayList<String> keywords = getKeywords();

         // A null or empty keyword list rejects the request. Only the first keyword becomes the
         // query; the rest are ignored.
         if (keywords == null || keywords.size() == 0) {
            throw new IllegalArgumentException("Missing keyword");
         }
         request.builder.setQuery(keywords.get(0));

         // The custom channel depends on the calling activity.
         ComponentName callingActivity = getActivity().getCallingActivity();
         // getCallingActivity returns null when the activity was not started for a result. The
         // path is then empty, falls to the default case and rejects the request.
         String activityPath = (callingActivity != null) ? callingActivity.getShortClassName() : "";

         String channelName;
         // The interstitial and home activities share one channel. Any other short class name is
         // rejected.
         switch (activityPath) {
         case ".InterstitialActivity":
         case ".HomeActivity":
            channelName = "FromHome";
            break;
         case ".SearchActivity":
            channelName = "FromSearch";
            break;
         case ".CloudActivity":
            channelName = "FromTagCloud";
            break;

         default:
            throw new IllegalArgumentException("Unknown channel");
         }

         // Without params, the app name with its spaces removed becomes the channel prefix. For
         // example, an app name of "My App" opened from ".SearchActivity" gives the channel
         // "MyApp+FromSearch".
         if (params == null) {
            params = getContext().getString(R.string.app_name).replace(" ", "");
         }
         request.builder.setCustomChannels(params + "+" + channelName);

         // Skip the request if the same intent was already handled.
         int hashCode = getActivity().getIntent().hashCode();
         // This check runs after the keyword and channel checks, so a rejected request records no
         // hash. Once a hash is recorded, building another request for an intent with the same
         // hash code throws, and load reports a failure.
         if (hashCode == m_hashCode) {
            throw new IllegalArgumentException("Skipping refresh");
         }
         m_hashCode = hashCode;

         // Only a background of exactly 0xff000000 selects LIGHT_COLORS; every other value,
         // including 0, selects DARK_COLORS.
         int[] colors = (getBackgroundColor() == 0xff000000) ? LIGHT_COLORS : DARK_COLORS;

         request.builder.setBackgroundGradient(colors[0], colors[1]);
         request.builder.setHeaderTextColor(colors[2]);
         request.builder.setHeaderTextSize(14);
         request.builder.setDescriptionTextColor(colors[3]);
         request.builder.setAnchorTextColor(colors[4]);

         return request;
      }
   }

   /**
    * Concrete implementation for adverts that uses Google Publisher
    * Ads.
    */
   public static class DoubleClick extends GoogleAdsAdvertView {

      /**
       * Get default parameters.
       */
      public static void getDefaultParams(String[] params, int type) {
         // 40 is this variant's ordinal, shared with the constructor and the static defaults.
         getDefaultParams(40, params, type);
      }

      /**
       * A new instance.
       */
      public DoubleClick(Activity activity, int fullType) {
         super(activity, 40, "DoubleClick", fullType);
      }

      @Override
      public AdViewWrapper getAdView(Context context) {
         return new PublisherAdViewWrapper(context);
      }

      @Override
      public InterstitialWrapper getInterstitialAd(Context context) {
         return new PublisherInterstitialWrapper(context);
      }

      @Override
      public RequestWrapper getAdRequest(String params) {
         PublisherRequest request = new PublisherRequest();

         // params is a semicolon-separated list of key=value pairs, each added as custom
         // targeting. For example, "pos=1;tab=home" targets pos to 1 and tab to home, and null
         // adds nothing. With a pair such as "k=v=w", only "v" is used as the value.
         if (params != null) {
            String[] keys = params.split(";");

            for (String key : keys) {
               String[] kv = key.split("=");
               request.builder.addCustomTargeting(kv[0], kv[1]);
            }
         }
         return request;
      }
   }

   /**
    * Concrete implementation for adverts that uses Google
    * AdMobAds.
    */
   public static class AdMob extends GoogleAdsAdvertView {

      /**
       * Get default parameters.
       */
      public static void getDefaultParams(String[] params, int type) {
         getDefaultParams(1, params, type);
      }

      /**
       * A new instance.
       */
      public AdMob(Activity activity, int fullType) {
         super(activity, 1, "AdMob", fullType);
      }

      @Override
      public AdViewWrapper getAdView(Context context) {
         return new AdMobAdViewWrapper(context);
      }

      @Override
      public InterstitialWrapper getInterstitialAd(Context context) {
         return new AdMobInterstitialWrapper(context);
      }

      @Override
      public RequestWrapper getAdRequest(String params) {
         // AdMob requests ignore params; only the location set by load is added.
         return new AdMobRequest();
      }
   }

   // *********************************************************************************
   // *                                                                               *
   // * STATIC GETDEFAULTPARAMS                                                       *
   // *                                                                               *
   // *********************************************************************************

   public static void getDefaultParams(int ordinal, String[] params, int fullType) {
      // Fills params[0] with the ad unit id and params[1] with extra params in the form the
      // variant's getAdRequest accepts, such as "pos=1" for DoubleClick; the array needs at least
      // two slots. For ordinals 1 and 40, a fullType of 0 picks the first id. Ordinal 31 leaves
      // params[1] null, so SearchAds falls back to the app name, and an unknown ordinal leaves the
      // array untouched.
      switch (ordinal) {
      case 1:
         params[0] = (fullType == 0) ? "ca-app-pub-3940256099942544/1033173712" : "ca-app-pub-3940256099942544/6300978111";
         params[1] = null;
         break;
      case 40:
         params[0] = (fullType == 0) ? "/6499/example/interstitial" : "/6253334/dfp_example_ad";
         params[1] = "pos=1";
         break;
      case 31:
         params[0] = "mobile-app-solvarex";
         params[1] = null;
         break;
      default:
         break;
      }
   }
}
