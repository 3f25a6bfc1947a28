/*
 * Gallery flow adapter in mode 2 that lays every news item out as a fixed-size preview cell. View
 * type 0 uses the "more" layout, and view type 1 uses a grid layout for photo tags or a gallery
 * layout otherwise. Cell height is the window height, less the tab bar, divided across the
 * configured rows after spacing; width equals height for photos and is 1.5 times it otherwise.
 * Binding, driven by FlowAdapter's visibility callbacks, fills the preview image and, for videos,
 * the provider, date, title and rating strip, while recycling drops the image.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.tasks.FlowTask;

public class FlowGalleryAdapter extends FlowAdapter
{
  /**
   * Captured once; isPhotos() decides both the layout and the cell shape.
   */
  private Tag m_tag;
  private int m_width;
  private int m_height;

  public FlowGalleryAdapter(BaseActivity activity, FlowTask flow)
  {
    super(activity, flow, 2);

    m_tag = flow.getTag();
    addViewTypeResource(0, R.layout.flow_gallery_more);
    addViewTypeResource(1, m_tag.isPhotos() ? R.layout.flow_grid_item : R.layout.flow_gallery_item);

    m_width = computePreviewWidth();
    m_height = computePreviewHeight();
  }

  private int computePreviewWidth()
  {
    // With a height of 535, photos get 535 and other items 802, after integer division.
    return m_tag.isPhotos() ? computePreviewHeight() : computePreviewHeight() * 3 / 2;
  }

  private int computePreviewHeight()
  {
    int height = getActivity().getWindowHeight();
    if (getActivity().hasTabs())
      height -= getActivity().getTabsBarHeight();
    // Removes rows + 1 gaps (outer edges and between rows), then divides: window 1200 with a 100
    // tab bar, 2 rows and spacing 10 gives (1100 - 30) / 2 = 535.
    height = (height - (getNumRows() + 1) * getSpacing()) / getNumRows();

    return height;
  }

  public int getNumColumns()
  {
    return getResources().getInteger(R.integer.gallery_columns);
  }

  public int getNumRows()
  {
    return getResources().getInteger(R.integer.gallery_rows);
  }

  public int getPreviewWidth()
  {
    return m_width;
  }

  public int getPreviewHeight()
  {
    return m_height;
  }

  public int getSpacing()
  {
    return getResources().getDimensionPixelOffset(R.dimen.spacing_size);
  }

  @Override
  protected int getItemViewType(News news)
  {
    // Every news item shares view type 1 and the layout registered for it.
    return 1;
  }

  @Override
  protected void populateLayoutParams(ViewGroup.LayoutParams lp, int position)
  {
    // Every cell gets the same size, computed once at construction.
    lp.width = m_width;
    lp.height = m_height;
  }

  @Override
  protected void populateView(View view, int position, News news)
  {
    if (m_tag.isPhotos())
      populatePhoto(view, position, news);
    else
      populateVideo(view, position, news);
  }

  private void populateVideo(View view, int position, News news)
  {
    // Read news is shown with a disabled title and a darkened preview.
    boolean read = getActivity().isReadNews(news);

    // bandeau
    ImageView img  = (ImageView) findViewById(view, R.id.icon);
    String    icon = API.getProviderIconUrl(getContext(), news, 32);
    ImageViewUtils.setImageBitmap(img, icon);

    TextView tv = (TextView) findViewById(view, R.id.provider);
    tv.setText(news.provName);

    tv = (TextView) findViewById(view, R.id.date);
    tv.setText(DateUtils.getRelativeTimeSpanString(getContext(), news.pubDate, API.currentTimeMillis()));

    // titre
    TextView title = (TextView) findViewById(view, R.id.title);
    title.setText(news.title);
    TextViewUtils.setTextLocale(title, news.locale);
    title.setEnabled(!read);

    // bas
    int maxRate = news.getMaxRate();
    ImageView icm = (ImageView) findViewById(view, R.id.mood);
    // The mood icon appears only when there is a positive rate; otherwise it is cleared and
    // hidden.
    icm.setImageBitmap(maxRate > 0 ? API.getMood(getContext(), maxRate).icon : null);
    icm.setVisibility(maxRate > 0 ? View.VISIBLE : View.GONE);

    TextView nbr = (TextView) findViewById(view, R.id.rates);
    // The count is hidden when there are no rates, so no zero is shown.
    nbr.setText(news.nbRates > 0 ? NumberFormat.format(news.nbRates) : null);
    nbr.setVisibility(news.nbRates > 0 ? View.VISIBLE : View.GONE);

    // photo
    populatePhoto(view, position, news);
  }

  private void populatePhoto(View view, int position, News news)
  {
    boolean read = getActivity().isReadNews(news);

    View preview = findViewById(view, R.id.preview);
    ImageView img = (ImageView) findViewById(preview, R.id.img);
    // The preview stays visible in both branches. Without media, or with image loading off, a
    // default drawable is shown and the filter cleared, so darkening from an earlier binding does
    // not carry over.
    if (news.medias.size() > 0 && shouldLoadImages())
    {
      preview.setVisibility(View.VISIBLE);
      // The first media's image is requested at the cell's pixel size.
      String url = API.getImageUrl(getContext(), news.medias.get(0).url, m_width, m_height, 34);
      ImageViewUtils.setImageBitmap(img, url);
      img.setColorFilter(read ? DARK_FILTER : null);
    }
    else
    {
      preview.setVisibility(View.VISIBLE);
      ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
      img.setColorFilter(null);
    }
  }

  @Override
  protected void recycleView(View view, int position, News news)
  {
    View preview = findViewById(view, R.id.preview);
    ImageView img = (ImageView) findViewById(preview, R.id.img);
    // Releases the bitmap when the cell leaves the screen; text fields are left as they are until
    // the next binding.
    ImageViewUtils.setImageBitmap(img, null);
  }
}
