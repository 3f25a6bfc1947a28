/*
 * Shows a swipeable, zoomable image gallery. It covers either the media of one news item or the
 * first image of each news item in a tag's flow. In flow mode, a null entry at the end of both
 * m_flow and the adapter marks that more items may exist. When the slider builds that page, a
 * FlowTask fetches the next batch after the last loaded news id, inserts it before the null, and
 * drops the null once the flow ends. onViewChanged refreshes the title, counter and buttons for
 * the current page. Taps toggle the system bars (single tap) or switch zoom between fit and crop
 * (double tap).
 */
package com.solvarex.appygeekchina;

import android.content.Context;
import android.ext.os.AsyncTask;
import android.ext.os.LoaderTask;
import android.ext.support.DisplayCompat;
import android.ext.view.animation.AnimationUtils;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Media;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements ViewSlider.OnViewChangeListener, View.OnClickListener {
    private Tag              m_tag;
    private News             m_news;
    /**
     * Holds news items index for index with the adapter's media, so a slider index also picks the
     * news here; a null may sit only at the end.
     */
    private ArrayList<News>  m_flow;
    private MediaAdapter     m_adapter;
    private boolean          m_showTitle = true;
    /**
     * Time of the last handled click, used to tell single taps from double taps within 300 ms.
     */
    private long             m_lastClick = 0;

    @Override
    protected void onCreate(Bundle state, final Object[] args) {
        setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
        setContentView(R.layout.gallery);

        ArrayList<Media> medias = new ArrayList<Media>();
        int index = 0;
        // args[0] is a News (single-article mode, args[1] its Tag) or a Tag (flow mode, args[1]
        // the loaded news list or null); an optional args[2] is the starting index.
        if (args.length > 2) {
            index = (Integer) args[2];
        }
        if (args[0] instanceof News) {
            m_news = (News) args[0];
            medias = m_news.medias;
            m_tag = (Tag) args[1];
            // The counter total is set to the article's real media count so the "n of total"
            // display matches the pages.
            m_tag.count = medias.size(); // media count can change
        } else {
            m_tag = (Tag) args[0];
            m_flow = (args[1] != null ? (ArrayList<News>) args[1] : new ArrayList<News>());
            // A count of -1 means the total is unknown: a trailing null is added and the count
            // becomes the loaded size, e.g. 10 news give a list of 11 and a count of 10;
            // onProgressUpdate raises it as batches arrive.
            if (m_tag.count == -1) {
                if (!m_flow.contains(null)) {
                    m_flow.add(null);
                }
                m_tag.count = m_flow.size() - 1; // we don't know if there is more
            }
            int count = m_flow.size();
            if (m_flow.contains(null)) {
                count--;
            }
            // If fewer items are loaded than the known total, a trailing null is kept so the
            // slider can reach it and trigger loading, e.g. 10 of 25 loaded puts the null at index
            // 10.
            if (count < m_tag.count) {
                if (!m_flow.contains(null)) {
                    m_flow.add(null);
                }
            }
            // Builds medias one to one with m_flow, with null for the trailing entry, so both
            // lists stay aligned.
            for (News news: m_flow) {
                if (news != null) {
                    medias.add(getMedia(news));
                } else {
                    medias.add(null);
                }
            }
        }

        // A restored state overrides the index passed in args.
        if (state != null) {
            m_showTitle = state.getBoolean("showTitle", true);
            index = state.getInt("currentIndex");
        }

        findViewById(R.id.wallpaper).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        setupActions(m_news);

        m_adapter = new MediaAdapter(this, medias);
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        slider.setInterceptTouchEvent(false);
        slider.setOnViewChangeListener(this);
        slider.setAdapter(m_adapter, index);
        TextView title = (TextView) findViewById(R.id.title);
        title.setTextSize(getFontSize());
        title.setOnClickListener(this);

        // Zoom state is restored only when a page exists, because getCurrentView is read right
        // after setAdapter.
        if ((state != null) && (m_adapter.getCount() > 0)) {
            View view = slider.getCurrentView();
            final ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
            img.onRestoreInstanceState(state);
        }

        DisplayMetrics metrics = DisplayCompat.getRealMetrics(this);
        View bounds = (View) findViewById(R.id.overlay).getParent();
        // Limits the overlay's parent to half the real screen height.
        bounds.getLayoutParams().height = metrics.heightPixels / 2;
        setNavigationBarVisibility(m_showTitle);
        fitsSystemWindows(findViewById(R.id.action_bar_), findViewById(R.id.overlay));
    }

    private void setupActions(News news) {
        setupAction(R.id.wallpaper, R.string.save_wallpaper, R.drawable.ic_btn_wallpaper, true);
        if (news != null) {
            int icon = (isSavedNews(news) ? R.drawable.ic_btn_saved : R.drawable.ic_btn_save);
            setupAction(R.id.save, R.string.options_save, icon, news.isSaveable(m_tag));
            setupAction(R.id.share, R.string.share_image, R.drawable.ic_btn_share, news.isShareable(m_tag));
        } else {
            setupAction(R.id.save, R.string.options_save, R.drawable.ic_btn_save, false);
            setupAction(R.id.share, R.string.share_image, R.drawable.ic_btn_share, false);
        }
    }

    /**
     * In portrait the label moves into a long-press tooltip and only the icon shows; in landscape
     * the label is shown and the long-press is cleared. The tooltip text is taken from the view's
     * current text.
     */
    private void setupAction(int id, int stringId, int drawableId, boolean visible) {
        TextView text = (TextView) findViewById(id);
        if (!isLandscape()) {
            setTooltip(text, text.getText().toString());
            text.setText(null);
            text.setCompoundDrawablePadding(0);
        } else {
            text.setOnLongClickListener(null);
            text.setText(getString(stringId));
            text.setCompoundDrawablePadding(dip(4));
        }
        text.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        text.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setTooltip(final View view, final String text) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                 showTooltip(v, text);
                 return true;
            }
        });
    }

    /**
     * Returns the scale that makes the image cover the whole box, comparing aspect ratios by
     * cross-multiplication. For example, a 1000x500 image in a 1080x1920 box gives 1000*1920 =
     * 1920000, which is not below 1080*500 = 540000, so the scale is 1920/500 = 3.84. Zero image
     * sizes give 1.
     */
    private static float computeCropScale(int imageWidth, int imageHeight, int width, int height) {
        if (imageWidth == 0 || imageHeight == 0) {
            return 1F;
        }
        if (imageWidth * height < width * imageHeight) {
            return (float) width / imageWidth;
        } else {
            return (float) height / imageHeight;
        }
    }

    /**
     * The mirror of computeCropScale: the scale that fits the whole image inside the box. The same
     * 1000x500 image in 1080x1920 gives 1080/1000 = 1.08.
     */
    private static float computeFitScale(int imageWidth, int imageHeight, int width, int height) {
        if (imageWidth == 0 || imageHeight == 0) {
            return 1F;
        }
        if (imageWidth * height < width * imageHeight) {
            return (float) height / imageHeight;
        } else {
            return (float) width / imageWidth;
        }
    }

    private class MediaAdapter extends ArrayAdapter<Media> {
        private int      m_width;
        private int      m_height;

        public MediaAdapter(Context context, ArrayList<Media> medias) {
            // Two view types share one layout: type 0 holds a real media, type 1 is the trailing
            // null entry.
            super(context, new int[] { R.layout.gallery_item, R.layout.gallery_item }, medias);
            DisplayMetrics metrics = DisplayCompat.getRealMetrics(context);
            m_width = metrics.widthPixels;
            m_height = metrics.heightPixels;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            slider.notifyViewChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Media media = getItem(position);
            return (media != null ? 0 : 1);
        }

        private float getFitScale(Drawable drawable) {
            float scale = computeFitScale(drawable.getIntrinsicWidth(),
                                          drawable.getIntrinsicHeight(),
                                          m_width, m_height);
            // Capped at 4x, so very small images are not magnified beyond that.
            return Math.min(scale, 4);
        }

        private float getCropScale(Drawable drawable) {
            float scale = computeCropScale(drawable.getIntrinsicWidth(),
                                           drawable.getIntrinsicHeight(),
                                           m_width, m_height);
            return Math.min(scale, 4);
        }

        @Override
        protected void populateView(int viewType, final View view, Media media) {
            // For the null entry no image is shown; instead a FlowTask starts each time this page
            // is populated.
            if (viewType != 0) {
                update(view);
                return;
            }

            final ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
            img.setOnClickListener(GalleryActivity.this);

            ImageViewUtils.ImageListener listener = new ImageViewUtils.ImageListener() {
                @Override
                public void onLoad(Drawable drawable) {
                    // After loading, the image opens at fit scale. The minimum zoom is the fit
                    // scale but never above 1, e.g. fit 2.0 gives a minimum of 1 and a start of 2.
                    if (drawable != null) {
                        float scale = getFitScale(drawable);
                        img.setMinScale(Math.min(scale, 1));
                        img.setScale(scale);
                    }
                }

                @Override
                public void onError(Exception received) {
                }
            };
            // Requests the image sized to the longer screen side in both dimensions, so either
            // orientation is covered.
            String url = API.getImageUrl(getContext(), media.url, Math.max(m_width, m_height), Math.max(m_width, m_height), 48);
            ImageViewUtils.setImageBitmap(img, url, listener);
        }

        @Override
        protected void recycleView(int viewType, View view, Media media) {
            ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
            // Clears the image when the page is recycled.
            ImageViewUtils.setImageBitmap(img, null);
        }
    }

    /**
     * Loads the next batch of the tag's flow in the background and merges it into m_flow and the
     * adapter, showing the page's progress view meanwhile.
     */
    private class FlowTask extends AsyncTask<ArrayList<News>> {
        private View   m_progress;
        private int    m_size;
        private boolean m_no_more;

        public FlowTask(Context context, View view) {
            super(context);
            m_progress = view.findViewById(R.id.img_progress);
            m_size = getResources().getInteger(R.integer.gallery_size);
        }

        /**
         * Counts only the real items, leaving out a trailing null.
         */
        public int getCount() {
            int count = m_adapter.getCount();
            if ((count > 0) && (m_adapter.getItem(count - 1) == null)) {
                count--;
            }
            return count;
        }
        
        /**
         * A batch shorter than requested means the flow has ended, e.g. 7 items returned for a
         * size of 20.
         */
        private boolean EOF(int flowSize, int size) {
            return flowSize < size;
        }

        @Override
        protected void onPreExecute() {
            m_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void doInBackground() throws Exception {
            // The id of the last loaded news is the cursor for the next batch; 0 is used when
            // nothing is loaded yet.
            int id = 0;
            int count = getCount();
            try {
                if (count > 0) {
                    id = m_flow.get(count - 1).id;
                }
                ArrayList<News> news = API.getFlow(GalleryActivity.this, m_tag, 1, id, m_size, false);
                m_no_more = EOF(news.size(), m_size);
                publishProgress(news);
            } catch (Exception e) {
                m_no_more = true;
                publishProgress(new ArrayList<News>());
                throw e;
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<News> flow) {
            // Results are dropped if the activity is already destroyed.
            if (!isDestroyed()) {
                int count = getCount();
                // Change notifications are switched off during the batch so the slider is
                // refreshed once at the end.
                m_adapter.setNotifyOnChange(false);
                for (News news: flow) {
                    // Inserts at count, just before the trailing null, in both lists at the same
                    // index to keep them aligned.
                    m_flow.add(count, news);
                    m_adapter.insert(getMedia(news), count);
                    count++;
                }
                if (m_no_more) {
                    m_flow.remove(null);
                    m_adapter.remove(null);
                }
                // Raises the total when more items are loaded than the tag reported.
                if (m_tag.count < getCount()) {
                    m_tag.count = getCount();
                }
                m_adapter.notifyDataSetChanged();
                m_adapter.setNotifyOnChange(true);
            }
        }

        @Override
        protected void onPostExecute() {
            m_progress.setVisibility(View.GONE);
        }
    }

    private void update(View view) {
        FlowTask task = new FlowTask(this, view);
        task.execute();
    }

    private String getTitle(String title, String copyRight) {
        if (copyRight != null) {
            title = (title != null ? title + "\n\n" : "") + copyRight;
        }
        return title;
    }

    private Media getMedia(News news) {
        Media m = news.medias.size() > 0 ? news.medias.get(0) : Media.makeImage("http://", 0, 0);
        if (m.title == null) {
            m.title = news.title;
        }
        if (m.copyright == null) {
            m.copyright = news.provName;
        }
        return m;
    }

    @Override
    public void onViewChanged(int viewIndex) {
        // An index of -1 means no page is shown, which is handled like the null entry.
        Media media = (viewIndex != -1 ? m_adapter.getItem(viewIndex) : null);
        if (media != null) {
            setActionBarCounter(viewIndex + 1, m_tag.count);
            TextView txtTitle = (TextView) findViewById(R.id.title);
            txtTitle.setText(getTitle(media.title, media.copyright));
            TextViewUtils.setTextLocale(txtTitle, (m_news != null ? m_news.locale : API.getLocale()));
            txtTitle.setVisibility((txtTitle.getText().length() > 0 ? View.VISIBLE : View.GONE));
            if (m_news != null) {
                Stats.onOpenImage(m_news, m_tag);
            } else {
                // In flow mode, the shown news is marked read, counted in stats, and its action
                // buttons are rebuilt.
                News news = m_flow.get(viewIndex);
                readNews(news, m_tag);
                Stats.onOpenImage(news, m_tag);
                setupActions(news);
            }
        } else {
            setActionBarCounter(0, 0);
            TextView txtTitle = (TextView) findViewById(R.id.title);
            txtTitle.setText(null);
            txtTitle.setVisibility(View.GONE);
        }
        if (m_adapter.getCount() > 0) {
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            View view = slider.getCurrentView();
            ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
        }
        setNavigationBarVisibility(m_showTitle);
    }

    @Override
    protected void onSystemUiVisibilityChange(int visibility) {
        // The title counts as shown only when the flags equal SYSTEM_UI_FLAG_VISIBLE exactly.
        m_showTitle = (visibility == View.SYSTEM_UI_FLAG_VISIBLE);
        if (m_showTitle) {
            setActionBarVisibility(true);
            AnimationUtils.fadeIn(findViewById(R.id.overlay));
        } else {
            setActionBarVisibility(false);
            AnimationUtils.fadeOut(findViewById(R.id.overlay));
        }
    }

    @Override
    protected boolean onClick(final int id) {
        final long now = System.currentTimeMillis();
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        final int currentIndex = slider.getCurrentViewIndex();
        // In single mode the news is always m_news and viewIndex is the image within it. In flow
        // mode it is the news at the current page, null on the trailing entry, and viewIndex is 0
        // because each page shows a news item's first media.
        final News news = (m_news != null ? m_news : (currentIndex != -1 ? m_flow.get(currentIndex) : null));
        final int viewIndex = (m_news != null ? currentIndex : 0);

        switch (id) {
            case R.id.wallpaper:
                if (news != null) {
                    setWallpaper(news);
                }
                break;
            case R.id.save:
                if (news != null) {
                    final News saveNews = news;
                    toggleSavedNews(news, new Runnable() {
                        @Override
                        public void run() {
                            setupActions(saveNews);
                        }
                    });
                }
                break;
            case R.id.share:
                if (news != null) {
                    startActivity(ShareActivity.class, new Object[] { news, viewIndex, true });
                }
                break;
            case R.id.title:
            case R.id.img: // single tap or double tap
                // A tap more than 300 ms after the previous one schedules a check; if no later tap
                // has replaced m_lastClick within 300 ms, it counts as a single tap. For taps at
                // 1000 and 1200, the second is within 1300, so it is a double tap, and m_lastClick
                // becomes 1200, so the check from 1000 does nothing.
                if (now > m_lastClick + 300L) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed() && (m_lastClick == now)) {
                                onSingleTapConfirmed();
                            }
                        }
                    }, 300L);
                } else {
                    onDoubleTap();
                }
                break;
            default:
                return false;
        }
        // Recorded for every handled id, so a button press just before an image tap also counts
        // toward a double tap.
        m_lastClick = now;
        return true;
    }

    private void onSingleTapConfirmed() {
        // Only requests the change; m_showTitle is updated when onSystemUiVisibilityChange reports
        // the new flags.
        setNavigationBarVisibility(!m_showTitle);
    }

    private void onDoubleTap() {
        if (m_adapter.getCount() != 0) {
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            View view = slider.getCurrentView();
            final ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
            Drawable drawable = img.getDrawable();
            if (drawable != null) {
                float fitScale = m_adapter.getFitScale(drawable);
                float cropScale = m_adapter.getCropScale(drawable);
                // Any scale other than the exact fit scale animates to fit; at fit it animates to
                // crop, so repeated double taps alternate.
                if (img.getScale() != fitScale) {
                    img.animateScale(fitScale);
                } else {
                    img.animateScale(cropScale);
                }
            }
        }
    }

    private void setWallpaper(News article) {
        showConfirmationMessage(getString(R.string.ask_save_wallpaper), new Runnable() {
            @Override
            public void run() {
                if (m_adapter.getCount() != 0) {
                    ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
                    View view = slider.getCurrentView();
                    final ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
                    Drawable drawable = img.getDrawable();
                    if (drawable != null) {
                        // Only bitmap drawables can be used; any other drawable gets an error
                        // message instead.
                        if (drawable instanceof BitmapDrawable) {
                            setWallpaperAsync(((BitmapDrawable) drawable).getBitmap());
                        } else {
                            showErrorMessage("Animated GIF are not supported", false);
                        }
                    }
                }
            }
        });
    }

    private void setWallpaperAsync(final Bitmap bmp) {
        // Sets the wallpaper off the main thread while a progress message is shown.
        new LoaderTask<Void>(this) {
            @Override
            protected Void doInBackground() throws Exception {
                setWallpaper(bmp);
                return null;
            }
        }.setProgress(getString(R.string.saving_wallpaper)).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("showTitle", m_showTitle);
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        // The index and the current image's zoom state go into the same bundle, and onCreate reads
        // them back.
        state.putInt("currentIndex", slider.getCurrentViewIndex());
        if (m_adapter.getCount() > 0) {
            View view = slider.getCurrentView();
            ZoomImageView img = (ZoomImageView) view.findViewById(R.id.img);
            img.onSaveInstanceState(state);
        }
        super.onSaveInstanceState(state);
    }
}
