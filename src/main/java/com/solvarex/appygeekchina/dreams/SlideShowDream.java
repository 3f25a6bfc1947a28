/*
 * Runs the slide show as a fullscreen, bright, interactive screensaver. When the window is
 * attached, it sets up a SlideShow with itself as host, a fixed tag, 5-second flips and 30-minute
 * refreshes. It stops the show on detach.
 */
package com.solvarex.appygeekchina.dreams;

import android.service.dreams.DreamService;
import android.view.View;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.Tag;

public class SlideShowDream extends DreamService implements SlideShow.Activity
{
  private SlideShow m_slideshow;

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    setFullscreen(true);
    // Sends touches to the dream instead of ending it, so the flipper's click listener can open
    // the tapped news item.
    setInteractive(true);
    setScreenBright(true);

    m_slideshow = new SlideShow(this, this);
    m_slideshow.setTag(Tag.makeTag(this, -1005, null, 0, null));
    m_slideshow.setSize(getResources().getInteger(R.integer.dream_size));
    m_slideshow.setFlippingDelay(5 * 1000);
    m_slideshow.setRefreshDelay(30 * 60 * 1000);
    m_slideshow.setInteractive(true);
    m_slideshow.setSource("dream");
    m_slideshow.start();
  }

  @Override
  public void onDetachedFromWindow()
  {
    m_slideshow.stop();

    super.onDetachedFromWindow();
  }

  @Override
  public void fitsSystemWindows(View view)
  {
    // No inset adjustment needed
  }
}
