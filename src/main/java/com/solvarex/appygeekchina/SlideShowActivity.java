/*
 * Full-screen, non-interactive slideshow for the Tag in args[0]. The screen stays on and the
 * system bars are dimmed. Pause, resume, destroy and configuration changes are all passed on to
 * the SlideShow.
 */
package com.solvarex.appygeekchina;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.dreams.SlideShow;
import com.solvarex.appygeekchina.stats.Stats;

public class SlideShowActivity extends BaseActivity implements SlideShow.Activity
{
	private SlideShow m_slideshow;
	
	@Override
	protected void onCreate(Bundle state, final Object[] args)
	{
		setKeepScreenOn(true);
		
		setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);	
		
		m_slideshow = new SlideShow(this, this);
		m_slideshow.setTag((Tag)args[0]);
		m_slideshow.setSize(getResources().getInteger(R.integer.slideshow_size));
		// Flips every 5 seconds (5*1000 ms).
		m_slideshow.setFlippingDelay(5*1000);
		m_slideshow.setRefreshDelay(0);
		m_slideshow.setInteractive(false);
		m_slideshow.setSource("slideshow");
		m_slideshow.start();
	}
	
	@Override
	protected void onPause()
	{
		// The slideshow is paused before the superclass pause and resumed before the superclass
		// resume.
		m_slideshow.pause();
		
		super.onPause();
	}
	
	@Override
	protected void onResume(boolean pause)
	{
		m_slideshow.resume();
		
		super.onResume(pause);
		
		Stats.onOpenSlideShow();
	}
	
	@Override
	protected void onDestroy()
	{
		m_slideshow.stop();
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		m_slideshow.onConfigurationChanged(config);
	}
	
	/******************************************************* Callbacks *************************************************************/

	public void fitsSystemWindows(View view)
	{
		// Callback required by SlideShow.Activity; it passes the view on with null as the first
		// argument.
		fitsSystemWindows(null, view);
	}
}
