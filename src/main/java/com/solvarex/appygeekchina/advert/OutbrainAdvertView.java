/*
 * Shows up to four content recommendations inside an inflated layout that stays hidden until a
 * fetch succeeds. load sends the request with the widget id, and the SDK answers through
 * onOutbrainRecommendationsSuccess or onOutbrainRecommendationsFailure. Both callbacks report the
 * outcome to the base class through notifySuccess or notifyFailure. On success each recommendation
 * becomes a tile whose tag holds the recommendation, and onClick reads that tag to register the
 * click and open the target in InternalBrowser. SDK registration is shared by all instances
 * through a static flag.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.content.Intent;
import android.ext.util.Config;
import android.ext.widget.FlowLayout;
import android.ext.widget.ImageViewUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.widget.InternalBrowser;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;

public class OutbrainAdvertView extends AffiliationAdvertView implements View.OnClickListener, RecommendationsListener {
    
    /**
     * Process-wide flag, so the SDK is registered by the first instance constructed and not once
     * per view.
     */
    private static boolean m_registered = false; 
    
    private LayoutInflater m_inflater;
    private View m_adview;

    //------------------------------------------------------------------------------
    
    public OutbrainAdvertView(Context context) {
        super(context, 50, "Outbrain");
        
        m_inflater = LayoutInflater.from(context);

        if (!m_registered) {
            Outbrain.register(context);
            m_registered = true;
        }

        // Inflated without a parent and kept hidden; the hosting code attaches it through getView,
        // and it becomes visible only after a success with at least one recommendation.
        m_adview = m_inflater.inflate(R.layout.outbrain, null, false);
        m_adview.setVisibility(View.GONE);
    }

    /**
     * Fills the first two slots of the caller's array, so params must hold at least two entries.
     */
    public static void getDefaultParams(String[] params, int type) {
        params[0] = "SDK_3";
        params[1] = null;
    }
    
    @Override
    protected View getView() {
        return m_adview;
    }

    /**
     * Sizes the thumbnail to the tile size computed in onOutbrainRecommendationsSuccess and loads
     * it from the thumbnail URL. It stores the recommendation as the tile's tag so onClick can
     * find it.
     */
    private void populateView(View view, int width, int height, OBRecommendation recommendation) {
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        thumb.getLayoutParams().width = width;
        thumb.getLayoutParams().height = height;
        ImageViewUtils.setImageBitmap(thumb, recommendation.getThumbnail().getUrl(), false);

        TextView content = (TextView) view.findViewById(R.id.content);
        content.setText(recommendation.getContent());

        TextView source = (TextView) view.findViewById(R.id.source);
        source.setText(recommendation.getSourceName());

        view.setOnClickListener(this);
        view.setTag(recommendation);
    }

    @Override
    public void onClick(View view) {
        // The logo and every recommendation tile share this listener. Any id other than the logo
        // is treated as a tile, whose tag was set by populateView.
        switch (view.getId()) {
            case R.id.logo:
                openBrowser(getContext(), "http://www.outbrain.com/what-is/default/en-mobile/", null);
                break;
            default:
                OBRecommendation recommendation = (OBRecommendation) view.getTag();
                // The SDK records the click and returns the address to open; the recommendation's
                // own URL is passed along as the referer.
                String url = Outbrain.getOriginalContentURLAndRegisterClick(recommendation);
                openBrowser(getContext(), url, recommendation.getUrl());
                break;
        }
    }

    private static void openBrowser(Context context, String url, String referer) {
        Intent intent = new Intent(context, InternalBrowser.class);
        // InternalBrowser reads the address and the referer from these two extras.
        intent.putExtra("browser.intent.extra.URL", url);
        intent.putExtra("browser.intent.extra.REFERER", referer);
        context.startActivity(intent);
    }

    //------------------------------------------------------------------------------

    @Override
    protected void load(String widgetId, String url) {
        Log.d("Outbrain", "Requesting ad for " + url);

        // The source parameter is appended with '&', so the URL is expected to already carry a
        // query string. A null URL goes through the same failure callback the SDK would use.
        if (url != null) {
            OBRequest request = new OBRequest(url+"&source=outbrain", widgetId);
            Outbrain.fetchRecommendations(request, this);
        } else {
            Exception e = new Exception("Missing URL");
            onOutbrainRecommendationsFailure(e);
        }
    }

    @Override
    public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendations) {
        int size = recommendations.getAll().size();

        Log.d("Outbrain", "Ad success (" + size + " recommendations)");
        // Success is reported only for a non-empty response; an empty one counts as a failure.
        if (size > 0) {
            notifySuccess();
        } else {
            notifyFailure();
        }
        
        // Tiles are built only when the view is attached, because their width comes from the
        // parent's width.
        if (m_adview.getParent() != null) {
            FlowLayout items = (FlowLayout) m_adview.findViewById(R.id.items);
            int screenWidth = ((ViewGroup) m_adview.getParent()).getWidth();
            
            final int N;
            if (Config.isTablet(getContext()) || Config.isLandscape(getContext())) N = 4; else N = 2;
            // N tiles per row share the parent width minus N-1 gaps, and the height keeps a 3:2
            // ratio. For example, a 1080 px parent with 20 px spacing and N = 2 gives (1080 - 20)
            // / 2 = 530 wide and 530*2/3 = 353 high.
            int width = (screenWidth - (N-1) * items.getHorizontalSpacing()) / N;
            int height = width*2/3;
            
            // At most four tiles are added; with fewer recommendations the loop adds only as many
            // as exist.
            for (int i = 0; i < 4; i++) {
                OBRecommendation recommendation = null;
                
                if (i < size) {
                    recommendation = recommendations.get(i);
                }

                if (recommendation != null) {
                    View item = m_inflater.inflate(R.layout.outbrain_item, items, false);
                    populateView(item, width, height, recommendation);
                    items.addView(item);
                }
            }

            View logo = m_adview.findViewById(R.id.logo);
            logo.setOnClickListener(this);

            m_adview.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onOutbrainRecommendationsFailure(Exception e) {
        Log.d("Outbrain", "Ad failure (" + e.getMessage() + ")");
        notifyFailure();
    }
}
