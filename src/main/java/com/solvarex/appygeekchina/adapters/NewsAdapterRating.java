/*
 * Binds a news item to a rating row: provider icon and name, the first media image at the rating
 * preview size, the title and a clickable link, then the inherited survey and share sections.
 * recycleView drops the image so reused rows don't keep old bitmaps.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.text.Html;
import android.ext.widget.ImageViewUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

public class NewsAdapterRating extends NewsAdapterSurvey {

    public NewsAdapterRating(NewsAdapter adapter, Tag tag) {
        super(adapter, tag, 0);
        // Set after the super call, so these rating preview sizes override any values the parent
        // set; they size the image URL below.
        m_width = getResources().getDimensionPixelSize(R.dimen.rating_preview_width);
        m_height = getResources().getDimensionPixelSize(R.dimen.rating_preview_height);
    }

    @Override
    public void populateView(View view, News news) {
        ImageView imageView;

        imageView = (ImageView)view.findViewById(R.id.icon);
        // The provider icon is requested at size 20.
        ImageViewUtils.setImageBitmap(imageView, API.getProviderIconUrl(getContext(), news, 20), true);

        TextView textView;

        // Provider
        textView = (TextView)view.findViewById(R.id.provider);
        textView.setText(news.provName);

        // Image
        View container = view.findViewById(R.id.image);
        ImageView img = (ImageView)container.findViewById(R.id.img);

        // Only the first media is shown; without media the container is hidden and the bitmap
        // cleared so a reused row shows no stale image.
        if (news.medias.size() > 0) {
            container.setVisibility(View.VISIBLE);
            String imageUrl = API.getImageUrl(getContext(), news.medias.get(0).url, m_width, m_height, 2);
            ImageViewUtils_setImageBitmap(img, imageUrl);
        }
        else {
            container.setVisibility(View.GONE);
            // Recycling optimisation
            ImageViewUtils.setImageBitmap(img, null, false);
        }

        // Title
        textView = (TextView)view.findViewById(R.id.title);
        textView.setText(news.title);

        // Link
        textView = (TextView)view.findViewById(R.id.link);
        // The link is parsed as HTML, and LinkMovementMethod makes its anchors clickable inside
        // the row.
        textView.setText(Html.fromHtml(news.link));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Description + Rating
        setupSurvey(view, news);

        // Share buttons
        setupShares(view, news);
    }

    @Override
    public void recycleView(View view, News news) {
        // Image recycling optimisation
        View container = view.findViewById(R.id.image);
        ImageView img = (ImageView)container.findViewById(R.id.img);
        ImageViewUtils.setImageBitmap(img, null, false);
    }
}
