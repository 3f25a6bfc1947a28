/*
 * Shows a slide show of news images, either in a ViewFlipper on a host given through the Activity
 * interface or, with no host, as a loop that only loads images and reports each bitmap to a
 * Listener. start() runs a SlideShowTask that fetches news, drops items without media and passes
 * the list to onRefresh. The first non-empty list starts flipping or the loop. Later lists only
 * replace the flow and reset the index. One Handler drives the periodic refresh and the loop, and
 * the shared m_paused flag ends the pan and zoom loop that triggers each flip.
 */
package com.solvarex.appygeekchina.dreams;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.ext.os.AsyncTask;
import android.ext.support.ConfigurationCompat;
import android.ext.support.DisplayCompat;
import android.ext.view.animation.SimpleAnimationListener;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewFlipper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Media;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;
import java.util.Random;

public class SlideShow
{
  private static final Random RND = new Random();
  /**
   * Indexed by the same random value as ANIMS_OUT, which also sets m_vertical and m_reverse, so
   * both arrays must keep the same length.
   */
  private static final int[] ANIMS_IN = new int[] {R.anim.dream_enter1, R.anim.dream_enter2, R.anim.dream_enter3, R.anim.dream_enter4};
  private static final int[] ANIMS_OUT = new int[] {R.anim.dream_exit, R.anim.dream_exit, R.anim.dream_exit, R.anim.dream_exit};

  private Context m_context;
  private Activity m_activity;
  private ViewFlipper m_flipper;

  private Tag m_tag = null;
  private int m_size = 10;
  private int m_flipDelay = 10000;
  private int m_refreshDelay = 0;
  private boolean m_interactive = false;
  private String m_source;

  private ArrayList<News> m_flow;
  private SlideShowTask m_task;
  private SlideShowAdapter m_adapter;
  /**
   * Position in m_flow, always read modulo the flow size and reset to 0 by every non-empty
   * refresh.
   */
  private int m_index;

  private boolean m_started = false;
  /**
   * Read by the animation runnable on every frame: once true, it stops reposting itself and never
   * calls showNext.
   */
  private boolean m_paused = false;

  /**
   * Runs the fetch task again, then reschedules itself every m_refreshDelay; it is only posted
   * when that delay is positive.
   */
  private final Runnable REFRESH = new Runnable()
  {
    @Override
    public void run()
    {
      m_task.execute();

      HANDLER.postDelayed(REFRESH, m_refreshDelay);
    }
  };

  private final Handler HANDLER = new Handler();
  /**
   * Loop used when there is no host: it loads the first media of the next news item, sized to the
   * screen, and reports it through LISTENER. It reposts itself even while m_flow is still null.
   */
  private final Runnable NEXT = new Runnable()
  {
    @Override
    public void run()
    {
      if (m_flow != null)
      {
        // Round robin over the flow, e.g. size 3 and index 4 picks item 1.
        News news = m_flow.get(m_index++ % m_flow.size());
        Media media = news.medias.get(0);

        DisplayMetrics metrics = DisplayCompat.getRealMetrics(m_context);
        int width = getWidth(media, metrics);
        int height = getHeight(media, metrics);

        ImageView img = new ImageView(m_context);
        FrameLayout layout = new FrameLayout(m_context);
        layout.addView(img);

        String url = API.getImageUrl(m_context, media.url, width, height, 32);
        ImageViewUtils.setImageBitmap(img, url, LISTENER);
      }

      HANDLER.postDelayed(NEXT, m_flipDelay);
    }
  };

  private Animation.AnimationListener SAVED_LISTENER = null;
  private boolean m_vertical = false;
  private boolean m_reverse = false;

  /**
   * With only a context, m_activity stays null, so every start, stop, pause and resume takes the
   * loop branch.
   */
  public SlideShow(Context context)
  {
    m_context = context;
  }

  public SlideShow(Context context, Activity activity)
  {
    this(context);

    m_activity = activity;
    // The content view must be set here, because the task constructor and startFlipping look up
    // the progress and flipper views in it.
    m_activity.setContentView(R.layout.dream);
  }

  public void setTag(Tag tag)
  {
    m_tag = tag;
  }

  public void setSize(int size)
  {
    m_size = size;
  }

  public void setFlippingDelay(int delay)
  {
    m_flipDelay = delay;
  }

  public void setRefreshDelay(int delay)
  {
    m_refreshDelay = delay;
  }

  public void setInteractive(boolean interactive)
  {
    m_interactive = interactive;
  }

  public void setSource(String source)
  {
    m_source = source;
  }

  public void start()
  {
    if (m_tag == null)
      throw new IllegalStateException("Tag must be set before starting slide show");

    // Nothing is shown yet: flipping or the loop begins only when the first non-empty result
    // reaches onRefresh.
    startRefresh();
  }

  public void stop()
  {
    stopRefresh();
  }

  public void pause()
  {
    pauseRefresh();
  }

  public void resume()
  {
    resumeRefresh();
  }

  private void startRefresh()
  {
    m_task = new SlideShowTask(m_context);
    m_task.execute();

    if (m_refreshDelay > 0)
      HANDLER.postDelayed(REFRESH, m_refreshDelay);
  }

  private void onRefresh(ArrayList<News> flow)
  {
    if (flow.size() == 0)
    {
      // Keep the current flow when nothing was returned
      return;
    }

    m_flow = flow;
    m_index = 0;

    // Later refreshes swap the data under a running show without restarting it.
    if (!m_started)
    {
      if (m_activity != null)
        startFlipping();
      else
        startDaemon();

      m_started = true;
    }
  }

  private void stopRefresh()
  {
    // The task is cancelled after the pending refresh is removed, so REFRESH cannot start it
    // again.
    HANDLER.removeCallbacks(REFRESH);

    if (m_task != null)
      m_task.cancel();

    if (m_activity != null)
      stopFlipping();
    else
      stopDaemon();
  }

  private void pauseRefresh()
  {
    m_paused = true;

    if (m_activity != null)
      pauseFlipping();
    else
      pauseDaemon();
  }

  private void resumeRefresh()
  {
    // Resuming before the first flow arrives does nothing, since onRefresh will start the show
    // itself.
    if (m_paused)
    {
      m_paused = false;

      if (m_started)
      {
        if (m_activity != null)
          resumeFlipping();
        else
          resumeDaemon();
      }
    }
  }

  /**
   * Needs a flipper with at least two children and a non-empty m_flow. The in-animation listener
   * fills the child after the displayed one with the next news item, so the next slide is always
   * ready before showNext. The listener is kept in SAVED_LISTENER because setInAnimation replaces
   * the animation object.
   */
  private void startFlipping()
  {
    // Initialize the view flipper
    m_flipper = (ViewFlipper)m_activity.findViewById(R.id.flipper);
    m_adapter = new SlideShowAdapter(m_context);
    m_flipper.getInAnimation().setAnimationListener(SAVED_LISTENER = new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        int index = m_flipper.getDisplayedChild();
        // Wraps to the other child, e.g. with 2 children and index 1 it gets child 0.
        View child = m_flipper.getChildAt((index + 1) % m_flipper.getChildCount());
        m_adapter.populateView(child, m_flow.get(++m_index % m_flow.size()));
      }
    });
    m_flipper.setOnViewChangeListener(new ViewFlipper.OnViewChangeListener()
    {
      @Override
      public void onViewChanged(int index)
      {
        ImageView img = (ImageView)m_flipper.getChildAt(index).findViewById(R.id.img);
        // Progress stays 0 for the first second after the change, then the pan or zoom runs over
        // m_flipDelay.
        startAnimation(img, 1 * 1000, m_flipDelay);
      }
    });

    if (m_interactive)
    {
      m_flipper.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // Treats m_index - 1, clamped at 0 and wrapped by the flow size, as the item on screen,
          // because the in-animation listener has already advanced m_index to the prepared slide.
          startActivityFor(m_tag, m_flow, Math.max(m_index - 1, 0) % m_flow.size());
          m_activity.finish();
        }
      });
    }

    // Only populate the first item here
    View child = m_flipper.getChildAt(1);
    // Child 0 gets its content later from the in-animation listener.
    m_adapter.populateView(child, m_flow.get(0));

    // Show the populated child
    m_flipper.setDisplayedChild(1);
  }

  private void stopFlipping()
  {
    m_paused = true;
  }

  private void pauseFlipping()
  {
    // Nothing to do, the animation checks the paused flag
  }

  private void resumeFlipping()
  {
    // Null until the first flow started flipping. The pan or zoom of the current slide restarts
    // from progress 0 with no delay.
    if (m_flipper != null)
    {
      ImageView img = (ImageView)m_flipper.getCurrentView().findViewById(R.id.img);
      startAnimation(img, 0, m_flipDelay);
    }
  }

  private void startDaemon()
  {
    // NEXT loads the first image at once and then reposts itself every m_flipDelay.
    NEXT.run();
  }

  private void stopDaemon()
  {
    HANDLER.removeCallbacks(NEXT);
  }

  private void pauseDaemon()
  {
    HANDLER.removeCallbacks(NEXT);
  }

  private void resumeDaemon()
  {
    // Uses a fixed 5-second wait, not m_flipDelay.
    HANDLER.postDelayed(NEXT, 5000);
  }

  /**
   * Bounds the requested image on one side only and passes -1 for the other. E.g. a 1000x1000
   * image (ratio 1.0) on a 1080x1920 screen (0.5625) gives width -1 and height 1920.
   */
  private int getWidth(Media media, DisplayMetrics metrics)
  {
    final float ir = (float)media.width / media.height;
    final float sr = (float)metrics.widthPixels / metrics.heightPixels;

    return (ir < sr ? metrics.widthPixels : -1);
  }

  private int getHeight(Media media, DisplayMetrics metrics)
  {
    final float ir = (float)media.width / media.height;
    final float sr = (float)metrics.widthPixels / metrics.heightPixels;

    return (ir < sr ? -1 : metrics.heightPixels);
  }

  /**
   * Scale that makes the image cover the screen. E.g. a 1000x500 drawable on 1080x1920 gives
   * 1920/500 = 3.84, so it is drawn at 3840x1920.
   */
  private float getScale(int width, int height, DisplayMetrics metrics)
  {
    final float ir = (float)width / height;
    final float sr = (float)metrics.widthPixels / metrics.heightPixels;

    return (ir < sr ? (float)metrics.widthPixels / width : (float)metrics.heightPixels / height);
  }

  /**
   * Each frame recomputes progress from the wall clock: (now - start - delay) / duration, clamped
   * to [0, 1]. E.g. delay 1000, duration 5000 and 3.5 s elapsed give 0.5. The runnable reposts
   * itself until progress reaches 1, then picks new animations and flips. The matrix is reused
   * across frames.
   */
  private void startAnimation(final ImageView img, final int delay, final int duration)
  {
    final long start = System.currentTimeMillis();
    final Matrix matrix = new Matrix();

    img.post(new Runnable()
    {
      @Override
      public void run()
      {
        float progress = Math.min(Math.max((float)(System.currentTimeMillis() - (start + delay)) / duration, 0.0f), 1.0f);
        Drawable d = img.getDrawable();

        if (d != null)
        {
          int dw = d.getIntrinsicWidth();
          int dh = d.getIntrinsicHeight();

          DisplayMetrics metrics = DisplayCompat.getRealMetrics(m_context);
          boolean imageLandscape = (dw > dh);
          boolean screenLandscape = (metrics.widthPixels > metrics.heightPixels);

          float scale = getScale(dw, dh, metrics);
          float scaledWidth = scale * dw;
          float scaledHeight = scale * dh;
          // Negative when the scaled image overflows the view, so translating by a fraction of it
          // moves across the overflow.
          float distanceX = img.getWidth() - scaledWidth;
          float distanceY = img.getHeight() - scaledHeight;

          matrix.setScale(scale, scale);

          if (imageLandscape != screenLandscape)
          {
            // Pan across the image when its orientation differs from the screen's
            float translateProgress = 1 - (1 - progress) * (1 - progress);

            if (m_vertical)
            {
              // Do a sinusoidal interpolation on vertical animation
              translateProgress = (float)(Math.cos((1 + progress) * Math.PI) / 2.0f) + 0.5f;
            }

            // Damp the animation so it stays in the middle half
            translateProgress = 0.25f + translateProgress / 2.0f;

            if (m_reverse)
              translateProgress = 1 - translateProgress;

            matrix.postTranslate(translateProgress * distanceX, translateProgress * distanceY);
          }
          else
          {
            // Center the image and zoom in when image and screen orientations match
            float zoomProgress = 1 + progress * 0.25f;

            matrix.postTranslate(distanceX / 2.0f, distanceY / 2.0f);
            matrix.postTranslate(-scaledWidth / 2.0f, -scaledHeight / 2.0f);
            // Zoom grows to 1.25 at progress 1 and is applied about the point (scaledWidth/2,
            // scaledHeight/2) by the translations around it.
            matrix.postScale(zoomProgress, zoomProgress);
            matrix.postTranslate(scaledWidth / 2.0f, scaledHeight / 2.0f);
          }

          img.setImageMatrix(matrix);
        }

        // A pause leaves the last frame in place. resumeFlipping starts a new runnable.
        if (!m_paused)
        {
          if (progress < 1.0f)
          {
            img.post(this);
          }
          else
          {
            // Randomize the flipper in and out animations for the next change...
            int rnd = RND.nextInt(ANIMS_IN.length);
            // rnd 0 is vertical and reversed, 1 vertical, 2 horizontal and reversed, 3 horizontal.
            m_vertical = ((rnd / 2) == 0);
            m_reverse = ((rnd % 2) == 0);

            m_flipper.setInAnimation(m_context, ANIMS_IN[rnd]);
            m_flipper.setOutAnimation(m_context, ANIMS_OUT[rnd]);

            // ...and because in animation is reset and doesn't keep our listener, we need to put it back
            m_flipper.getInAnimation().setAnimationListener(SAVED_LISTENER);
            m_flipper.showNext();
          }
        }
      }
    });
  }

  /**
   * Refills the displayed child with item m_index and the next child with item m_index + 1, so
   * their layout and image sizes follow the new screen metrics.
   */
  public void onConfigurationChanged(Configuration config)
  {
    if (m_flipper != null)
    {
      int index = m_flipper.getDisplayedChild();
      for (int i = 0; i < 2; ++i)
      {
        View child = m_flipper.getChildAt((index + i) % m_flipper.getChildCount());
        m_adapter.populateView(child, m_flow.get((m_index + i) % m_flow.size()));
      }
    }
  }

  private void startActivityFor(Tag tag, ArrayList<News> flow, int id)
  {
    // Start deep link activity for the click
    Intent intent = DeepLinkActivity.makeIntent(m_context, tag, flow, id);
    DeepLinkActivity.startActivity(m_context, intent, m_source);
  }

  public void setListener(Listener listener)
  {
    m_listener = listener;
  }

  private Listener m_listener;

  /**
   * Gets every loaded slide image, in both modes, since the loop and populateView both load
   * through LISTENER.
   */
  public interface Listener
  {
    void onImageChanged(Bitmap bitmap);
  }

  private final ImageViewUtils.ImageListener LISTENER = new ImageViewUtils.ImageListener()
  {
    @Override
    public void onLoad(Drawable d)
    {
      if (m_listener != null && d != null)
      {
        // Assumes the loaded drawable is a BitmapDrawable.
        Bitmap bmp = ((BitmapDrawable)d).getBitmap();
        m_listener.onImageChanged(bmp);
      }
    }

    @Override
    public void onError(Exception e)
    {
    }
  };

  /**
   * Shows a progress view only when there is a host. It fetches up to m_size news items and
   * delivers them to onRefresh through publishProgress.
   */
  private class SlideShowTask extends AsyncTask<ArrayList<News>>
  {
    private View m_progress;

    public SlideShowTask(Context context)
    {
      super(context);

      if (m_activity != null)
        m_progress = m_activity.findViewById(R.id.progress);
    }

    @Override
    protected void onPreExecute()
    {
      if (m_progress != null)
        m_progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void doInBackground() throws Exception
    {
      ArrayList<News> flow = API.getFlow(m_context, m_tag, 1, 0, m_size, false, m_source);

      // Removes items from the end so earlier indices stay valid. Items without media must go
      // because NEXT and populateView read medias.get(0).
      for (int i = flow.size() - 1; i >= 0; --i)
      {
        if (flow.get(i).medias.size() == 0)
          flow.remove(i);
      }

      publishProgress(flow);
    }

    @Override
    protected void onProgressUpdate(ArrayList<News> flow)
    {
      onRefresh(flow);
    }

    @Override
    protected void onPostExecute()
    {
      if (m_progress != null)
        m_progress.setVisibility(View.GONE);
    }
  }

  /**
   * Scales sizes by the smallest screen width relative to 320 dp. E.g. 640 dp at density 2 gives
   * m_scale 2, so dip(10) is 40 px and a 12 sp text becomes 24.
   */
  private class SlideShowAdapter
  {
    private Context m_context;
    private float m_density;
    private float m_scale;

    public SlideShowAdapter(Context context)
    {
      m_context = context;
      m_density = context.getResources().getDisplayMetrics().density;

      int screenWidth = ConfigurationCompat.smallestScreenWidthDp(context);
      m_scale = (float)screenWidth / 320.0f;
    }

    private int dip(int size)
    {
      return (int)(size * m_density * m_scale);
    }

    private float getTextSize(float textSize)
    {
      return textSize * m_scale;
    }

    public void populateView(View view, News news)
    {
      View overlay = view.findViewById(R.id.overlay);
      overlay.setPadding(dip(10), dip(10), dip(10), dip(10));

      // Adjust padding for window insets
      SlideShow.this.m_activity.fitsSystemWindows(overlay);

      Media media = news.medias.get(0);

      // Update provider icon
      ImageView icon = (ImageView)view.findViewById(R.id.icon);
      // The extra dip(4) makes room for the right padding set below.
      icon.getLayoutParams().width = dip(20) + dip(4);
      icon.getLayoutParams().height = dip(20);
      ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(m_context, news, (int)getTextSize(16.0f)));
      icon.setPadding(0, 0, dip(4), 0);

      // Update provider name
      TextView provider = (TextView)view.findViewById(R.id.provider);
      provider.setTextSize(getTextSize(12.0f));
      provider.setText(news.provName);

      // Update text
      TextView title = (TextView)view.findViewById(R.id.title);
      title.getLayoutParams().width = dip(300);
      title.setTextSize(getTextSize(22.0f));
      title.setText(news.title);
      TextViewUtils.setTextLocale(title, news.locale);
      title.setPadding(0, dip(4), 0, 0);

      // Update copyright
      TextView copyright = (TextView)view.findViewById(R.id.copyright);
      copyright.setTextSize(getTextSize(12.0f));
      copyright.setText(media.copyright);
      copyright.setPadding(0, dip(4), 0, 0);
      copyright.setVisibility(media.copyright != null ? View.VISIBLE : View.GONE);

      DisplayMetrics metrics = DisplayCompat.getRealMetrics(m_context);
      int width = getWidth(media, metrics);
      int height = getHeight(media, metrics);

      // Update image
      ImageView img = (ImageView)view.findViewById(R.id.img);
      String url = API.getImageUrl(m_context, media.url, width, height, 32);
      ImageViewUtils.setImageBitmap(img, url, LISTENER);
    }
  }

  /**
   * Lets the slide show run on any host that can supply views and finish, such as the dream
   * service.
   */
  public interface Activity
  {
    <T extends View> T findViewById(int resId);
    void finish();
    void setContentView(int resId);
    void fitsSystemWindows(View view);
  }
}
