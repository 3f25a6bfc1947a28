package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.graphics.BitmapDecoder;
import android.ext.graphics.BitmapFactory;
import android.ext.text.Html;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.google.ads.AdLoader;
import com.google.ads.formats.NativeAppInstallAd;
import com.google.ads.formats.NativeContentAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.solvarex.appygeekchina.R;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class GoogleNativeAdLoader extends NativeAdLoader implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

   /**
    * WeakHashMap holds its keys weakly, so an entry can be dropped once nothing holds the url
    * string that asUrl returned; a lookup then returns null.
    */
   private static final Map<String, Bitmap> BITMAPS = new WeakHashMap<String, Bitmap>();

   static {

      BitmapFactory.addDecoder(new BitmapDecoder() {
         @Override
         public boolean accept(String url) {
            return url.startsWith("nativead://");
         }

         @Override
         public Bitmap decodeUrl(Context context, String url) throws IOException {
            return BITMAPS.get(url);
         }
      });
   }

   /**
    * Only failure is handled here. Successes arrive through onContentAdLoaded and
    * onAppInstallAdLoaded, because load registers this object for both formats.
    */
   private final AdListener LISTENER = new AdListener() {

      @Override
      public void onAdFailedToLoad(int errorCode) {
         Log.d("Google", "Ad failed (error=" + errorCode + ")");
         notifyFailure();
      }
   };

   /**
    * A new instance of the GoogleNativeLoader.
    */
   public GoogleNativeAdLoader(Context context, int ordinal) {
      super(context, ordinal, "Google");
   }

   @Override
   protected void load(String adUnitId) {
      AdLoader.Builder builder = new AdLoader.Builder(getContext(), adUnitId);

      // Whichever format is returned decides which callback runs; both paths end in notifySuccess.
      AdLoader loader = builder.forContentAd(this).forAppInstallAd(this).withAdListener(LISTENER).build();

      Log.d("Google", "Loading ad...");

      // Each subclass builds and sends a request of its own type, with the location added.
      loadAd(loader);
   }

   @Override
   public void onContentAdLoaded(NativeContentAd ad) {
      Log.d("Google", "Content ad loaded");
      notifySuccess(new GoogleNativeAd(getContext(), ad));
   }

   @Override
   public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
      Log.d("Google", "App install ad loaded");
      notifySuccess(new GoogleNativeAd(getContext(), ad));
   }

   protected abstract void loadAd(AdLoader loader);

   // Registers the drawable's bitmap under a "nativead://" url for the decoder.
   private static String asUrl(Drawable drawable) {
      // A missing drawable yields a null url. The url is built from the drawable's hash code, so
      // repeated calls for the same drawable reuse one key and store its bitmap again.
      if (drawable == null) {
         return null;
      } else {
         String url = "nativead://" + drawable.hashCode();
         BITMAPS.put(url, ((BitmapDrawable) drawable).getBitmap());
         return url;
      }
   }

   // *********************************************************************************
   // *                                                                               *
   // * PRIVATE CLASS GOOGLENATIVEAD                                                  *
   // *                                                                               *
   // *********************************************************************************

   private static class GoogleNativeAd extends NativeAd implements View.OnClickListener {

      /**
       * Indexed by performClick's index: 0 for the title, 1 for the image and 2 for the action.
       * Each entry gives the asset id passed to the SDK for a content ad.
       */
      private static final int[] CONTENT_ASSET_IDS = new int[] {
         1001, 1005, 1003
      };

      /**
       * Same index order as CONTENT_ASSET_IDS, used when the ad is an app install ad.
       */
      private static final int[] APP_INSTALL_ASSET_IDS = new int[] {
         2004, 2007, 2002
      };

      /**
       * Kept for recording impressions and forwarding clicks; the other fields are copied from it
       * at construction.
       */
      private com.google.ads.formats.NativeAd m_ad;

      private String m_title;
      private String m_description;
      private String m_summary;
      private Drawable m_icon;
      private Drawable m_image;
      private double m_rating;
      private String m_action;

      /**
       * Content ads have no rating or call to action, so the rating stays 0 and the action null.
       * The advertiser name serves as the summary and the logo as the icon.
       */
      public GoogleNativeAd(Context context, NativeContentAd ad) {
         super(context);

         m_title = ad.getHeadline();
         m_description = ad.getBody();
         m_summary = ad.getAdvertiser();
         m_icon = ad.getLogo();
         m_image = ad.getImage();
         m_rating = 0;
         m_action = null;
         m_ad = ad;
      }

      public GoogleNativeAd(Context context, NativeAppInstallAd ad) {
         super(context);

         m_title = ad.getHeadline();
         m_description = ad.getBody();
         // The summary joins store and price with a dash, for example "Store - 0.99".
         m_summary = ad.getStore() + " - " + ad.getPrice();
         m_icon = ad.getIcon();
         m_image = ad.getImage();
         m_rating = ad.getStarRating();
         m_action = ad.getCallToAction();
         m_ad = ad;
      }

      @Override
      public String getTitle() {
         return Html.unescapeHtml(m_title);
      }

      @Override
      public String getDescription() {
         return Html.unescapeHtml(m_description);
      }

      @Override
      public String getSummary() {
         return Html.unescapeHtml(m_summary);
      }

      @Override
      public String getIconUrl() {
         // Falls back to the main image when there is no icon. Each call registers the bitmap in
         // BITMAPS again.
         return GoogleNativeAdLoader.asUrl((m_icon != null) ? m_icon : m_image);
      }

      @Override
      public String getImageUrl() {
         return GoogleNativeAdLoader.asUrl(m_image);
      }

      @Override
      public float getRating() {
         return (float) m_rating;
      }

      @Override
      public String getAction() {
         return m_action;
      }

      @Override
      public String getInformationMessage() {
         return getResources().getString(R.string.edito_sponsored);
      }

      @Override
      public Drawable getInformationIcon() {
         return getResources().getDrawable(R.drawable.ic_adchoices);
      }

      @Override
      public String getInformationUrl() {
         return "https://support.google.com/adsense/troubleshooter/1631343?hl=en";
      }

      /**
       * Every action view forwards its clicks to onClick, and an impression is recorded each time
       * a view is registered.
       */
      @Override
      protected void registerView(View view, View[] actions) {

         for (View action : actions) {
            action.setOnClickListener(this);
         }

         m_ad.recordImpression();
      }

      @Override
      protected void unregisterView(View view, View[] actions) {

         // Clearing the listener alone leaves a view clickable, so clickability is also switched
         // off.
         for (View action : actions) {
            action.setOnClickListener(null);
            action.setClickable(false);
         }
      }

      @Override
      public void onClick(View view) {

         // Preview and image clicks forward asset index 1, title clicks index 0, and more and
         // action clicks index 2. Clicks on views with any other id are ignored.
         switch (view.getId()) {
         case R.id.preview:
         case R.id.image:
            performClick(m_ad, 1);
            break;
         case R.id.title:
            performClick(m_ad, 0);
            break;
         case R.id.more:
         case R.id.action:
            performClick(m_ad, 2);
            break;
         }
      }

      /**
       * Picks the asset id table by the ad's format; an ad of neither format gets no click.
       */
      private static void performClick(com.google.ads.formats.NativeAd ad, int index) {

         if (ad instanceof NativeContentAd) {
            ad.performClick(CONTENT_ASSET_IDS[index]);
         }
         if (ad instanceof NativeAppInstallAd) {
            ad.performClick(APP_INSTALL_ASSET_IDS[index]);
         }
      }

      /**
       * time is a millisecond timestamp. For example, an ad stamped 1,000,000 counts as expired
       * from 4,600,000 onward, 3,600,000 ms later.
       */
      @Override
      public boolean isExpired(long time) {
         // Expires after one hour.
         return (System.currentTimeMillis() >= (time + 1 * 60 * 60 * 1000));
      }

      @Override
      public void destroy() {
         // The GoogleNativeAd does not need to be destroyed.
      }
   }

   // *********************************************************************************
   // *                                                                               *
   // * CONCRETE NATIVE ADVERTS                                                       *
   // *                                                                               *
   // *********************************************************************************

   public static class DoubleClick extends GoogleNativeAdLoader {

      /**
       * Ordinal 40, the same value the banner DoubleClick variant uses.
       */
      public DoubleClick(Context context) {
         super(context, 40);
      }

      public static void getDefaultParams(String[] params) {
         params[0] = "/6499/example/native";
         // params[1] stays null; no extra params are defined for native requests.
         params[1] = null;
      }

      @Override
      protected void loadAd(AdLoader loader) {

         // The location goes here because load builds only the AdLoader, not the request.
         PublisherAdRequest request = new PublisherAdRequest.Builder().setLocation(getLocation()).build();
         loader.loadAd(request);
      }
   }

   public static class AdMob extends GoogleNativeAdLoader {

      public AdMob(Context context) {
         // Ordinal 1, the same value the banner AdMob variant uses.
         super(context, 1);
      }

      public static void getDefaultParams(String[] params) {
         params[0] = "ca-app-pub-3940256099942544/2247696110";
         params[1] = null;
      }

      @Override
      protected void loadAd(AdLoader loader) {

         // As in DoubleClick, the request carries only the location.
         AdRequest request = new AdRequest.Builder().setLocation(getLocation()).build();
         loader.loadAd(request);
      }
   }
}
