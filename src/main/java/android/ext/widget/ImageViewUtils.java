/*
 * Loads images into an ImageView from a URL, using the view's tag to record which URL it shows.
 * setImageBitmap first calls DrawableFactory.decodeUrl directly. If that returns null, it blanks
 * the view, sets the tag and starts an ImageDownloadTask, whose result reaches onProgressUpdate.
 * That step applies the result only while the tag still names the same URL, so a view reused for
 * another URL is not overwritten. Failures show a centered broken-image icon and call the
 * listener, which may be wrapped to retry with an alt URL.
 */
package android.ext.widget;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.DrawableFactory;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.solvarex.appygeekchina.R;

/** Helpers to load images into an ImageView from a URL or a resource. */
public final class ImageViewUtils
{
    /** Loads the image at the given URL into the ImageView. */
    public static void setImageBitmap(ImageView img, String url)
    {
        setImageBitmap(img, url, null);
    }

    /** Loads the image at the given URL into the ImageView (decoded images are always kept in the memory cache). */
    public static void setImageBitmap(ImageView img, String url, boolean cache)
    {
        setImageBitmap(img, url);
    }

    /** Loads the image at the given URL into the ImageView, falling back to its "alt" query parameter on error. */
    public static void setImageBitmap(final ImageView img, String url, ImageListener listener)
    {
        // A null URL clears both drawable and tag and reports a load with a null drawable, not an
        // error.
        if (url == null)
        {
            img.setImageDrawable(null);
            img.setTag(null);
            notifyLoad(listener, null);
        }
        else
        {
            // With an alt parameter, the caller's listener is wrapped so that an error retries
            // with the alt URL, which may carry its own alt in turn. The request itself uses the
            // URL with that parameter removed.
            String alt = HttpUtils.getQueryParameter(url, "alt", null);

            if (alt != null)
            {
                final ImageListener originalListener = listener;
                final String fAlt = alt;

                listener = new ImageListener()
                {
                    @Override
                    public void onLoad(Drawable d)
                    {
                        if (originalListener != null)
                        {
                            originalListener.onLoad(d);
                        }
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        setImageBitmap(img, fAlt, originalListener);
                    }
                };

                url = HttpUtils.removeQueryParameter(url, "alt");
            }

            // If the tag already equals this URL, nothing is decoded and the listener gets the
            // current drawable. While a download for that URL is still pending, this drawable is
            // null.
            Object tag = img.getTag();

            if (url.equals(tag))
            {
                Drawable d = img.getDrawable();
                notifyLoad(listener, d);
            }
            else
            {
                Drawable d = DrawableFactory.decodeUrl(img.getContext(), url, false);

                if (d != null)
                {
                    img.setImageDrawable(d);
                    img.setTag(url);

                    notifyLoad(listener, d);
                }
                else
                {
                    img.setImageDrawable(null);
                    // The tag is set before the download starts, so onProgressUpdate can tell
                    // whether the view still wants this URL.
                    img.setTag(url);

                    (new ImageDownloadTask(img, url, listener)).execute();
                }
            }
        }
    }

    /** Sets the content of this ImageView to the specified resource identifier. */
    public static void setImageResource(ImageView img, int resourceId)
    {
        try
        {
            img.setImageResource(resourceId);
            img.setTag("res://" + resourceId);
        }
        catch (OutOfMemoryError e)
        {
            // On running out of memory the view is left empty with no tag, so the next URL request
            // is not short-circuited.
            img.setImageDrawable(null);
            img.setTag(null);
        }
    }

    private static void fadeIn(final Drawable d)
    {
        // Alpha goes from 0 to 255 over 300 ms with acceleration, so a downloaded image fades in.
        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator a)
            {
                d.setAlpha((Integer) a.getAnimatedValue());
            }
        });
        animator.start();
    }

    private static void notifyLoad(ImageListener listener, Drawable d)
    {
        if (listener != null)
        {
            listener.onLoad(d);
        }
    }

    private static void notifyError(ImageListener listener, Exception e)
    {
        if (listener != null)
        {
            listener.onError(e);
        }
    }

    private static class ImageDownloadTask extends AsyncTask<Drawable>
    {
        private ImageView m_img;
        private View m_progress;
        private String m_url;
        private ImageListener m_listener;

        public ImageDownloadTask(ImageView img, String url, ImageListener listener)
        {
            super(img.getContext(), DrawableFactory.DEFAULT_EXECUTOR);

            m_img = img;
            // The progress view is looked up by the id img_progress under the image's parent. With
            // no parent, or no such view, none is shown.
            m_progress = img.getParent() != null ? ((View) img.getParent()).findViewById(R.id.img_progress) : null;
            m_url = url;
            m_listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            if (m_progress != null)
            {
                m_progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void doInBackground() throws Exception
        {
            Drawable d = DrawableFactory.decodeUrl(getContext(), m_url, true);
            publishProgress(d);
        }

        @Override
        protected void onProgressUpdate(Drawable d)
        {
            // A null result shows the broken icon and reports an error only while the tag still
            // names this URL. A stale null result falls to the else branch, where the tag check
            // skips it.
            if (d == null && m_url.equals(m_img.getTag()))
            {
                Resources resources = getContext().getResources();
                d = resources.getDrawable(R.drawable.ic_broken);
                // The wrapper reports the view's current size as its intrinsic size, so
                // CenterDrawable positions the icon within the whole view.
                d = new CenterDrawable(d, 0)
                {
                    @Override
                    public int getIntrinsicWidth()
                    {
                        return m_img.getWidth();
                    }

                    @Override
                    public int getIntrinsicHeight()
                    {
                        return m_img.getHeight();
                    }
                };

                m_img.setImageDrawable(d);
                // Clearing the tag means a later request for the same URL is decoded again instead
                // of returning the broken icon.
                m_img.setTag(null);

                Exception e = new Exception("Could not decode URL " + m_url);
                notifyError(m_listener, e);
            }
            else
            {
                Object tag = m_img.getTag();

                if (m_url.equals(tag))
                {
                    m_img.setImageDrawable(d);

                    fadeIn(d);
                    notifyLoad(m_listener, d);
                }
            }
        }

        @Override
        protected void onPostExecute()
        {
            if (m_progress != null)
            {
                m_progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onLoad receives the drawable shown, which is null for a null URL; onError receives the
     * decode failure.
     */
    public interface ImageListener
    {
        public void onLoad(Drawable d);
        public void onError(Exception e);
    }
}
