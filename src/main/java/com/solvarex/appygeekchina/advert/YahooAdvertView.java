/*
 * Banner advert filled from a native ad. load asks NativeAds for the native loader matching this
 * view's id and requests a News item for the space id. On success it binds the sponsor label,
 * provider, title and first image into the inflated yahoo_banner layout and reports success; a
 * missing loader or News reports failure. Interstitials are rejected in the constructor, and the
 * layout's own params serve as defaults so the inflated size carries over.
 */
package com.solvarex.appygeekchina.advert;

import android.ext.app.Activity;
import android.ext.graphics.drawable.ResizeDrawable;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.News;

public class YahooAdvertView extends AdvertView {
    public YahooAdvertView(Activity activity, int type) {
        super(activity, 51, "Yahoo", type);
        // Rejecting here makes a wrong type fail at construction, before any load is attempted.
        if (isInterstitial()) { // Not supported
            throw new IllegalArgumentException("Interstitials are not supported");
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating against a throwaway FrameLayout without attaching keeps the layout params from
        // the XML, which generateDefaultLayoutParams returns.
        m_adview = inflater.inflate(R.layout.yahoo_banner, new FrameLayout(activity), /*attachToRoot*/ false);
    }
    
    // ======================================== STATIC METHODS ========================================
	
    public static void getDefaultParams(String[] params, int type) {
        params[0] = "NR_Android-Phone_Native-Ad";
        params[1] = null;
    }

    // ======================================== ACCESS ========================================

    @Override
    protected View getView() {
        return m_adview;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return m_adview.getLayoutParams();
    }

    // ======================================== ACTIONS ========================================

    @Override
    protected void load(String spaceId, String placementId) {
        // getId() selects the loader; if no loader matches, the load fails at once.
        NativeAdLoader loader = NativeAds.createNativeAdLoader(getContext(), getId());
        if (loader == null) {
            notifyFailure();
        }
        else {
            // A null News means nothing came back and is reported as a failure.
            News news = loader.request(getActivity(), spaceId);
            if (news == null) {
                notifyFailure();
            }
            else {
                populateView(m_adview, news);
                notifySuccess();
            }
        }
    }

    // ======================================== PRIVATE ========================================

    private void populateView(View view, final News news) {
        // A black background selects the inverse color scheme for the ad.
        boolean inverse = (getBackgroundColor() == Color.BLACK);
        view.setBackgroundColor(NativeAds.getBackgroundColor(getContext(), inverse));
        
        // Set information
        Drawable info = NativeAds.getInformationIcon(news);
        // Despite its name, density holds the pixel size of 8 dp, for example 16 at density 2.0;
        // the icon is scaled to that square.
        int density = (int) (8 * getResources().getDisplayMetrics().density);
        info = new ResizeDrawable(info, density, density);
        
        TextView advert = (TextView) view.findViewById(R.id.advert);
        advert.setCompoundDrawablesWithIntrinsicBounds(info, null, null, null);
        advert.setText(NativeAds.getInformationMessage(news));
        
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(news.provName);
        
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(news.title);
        TextViewUtils.setTextLocale(title, news.locale);
        
        // Only the first media item is shown; with none, the image view is left untouched.
        if (news.hasMedias()) {
            ImageView img = (ImageView) view.findViewById(R.id.img);
            ImageViewUtils.setImageBitmap(img, news.medias.get(0).url);
        }
        
        // The whole banner and the title are registered as the ad's click targets.
        NativeAds.registerView(news, view, new View[] {view, title});
        
        // The sponsor label is not among the registered actions; tapping it shows the ad
        // information instead.
        advert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NativeAds.showInformation(news);
            }
        });
    }

    // ======================================== MEMBERS ========================================

    private View m_adview;
}
