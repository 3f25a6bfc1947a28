/*
 * A live wallpaper whose engine draws images supplied by a SlideShow, fading each new one in over
 * the previous one and panning it by the launcher's scroll offsets. The constructor configures the
 * slideshow, onCreate starts it, visibility changes pause or resume it, and onDestroy stops it.
 * onImageChanged shifts the current bitmap into m_old, stores the new one and stamps m_start.
 * update then uses those fields and the saved offsets to draw a frame.
 */
package com.solvarex.appygeekchina.wallpaper;

import android.content.Context;
import android.ext.graphics.BitmapUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.dreams.SlideShow;

public class SlideShowWallpaper extends WallpaperService {
	
	@Override
	public Engine onCreateEngine() {
		return new SlideShowEngine(this);
	}

	class SlideShowEngine extends WallpaperService.Engine implements SlideShow.Listener {
		
		private final Paint paint = new Paint();
		private final RectF dest = new RectF();
		
		private float m_xofs;
		private float m_yofs;
		
		private Bitmap m_bmp,m_old;
		
		private long m_start;
		
		private SlideShow m_slideshow;
		
		public SlideShowEngine(Context context) {
			m_slideshow = new SlideShow(context);
			// If API.getTagId(-1008) returns 0, the tag is built from -1005 instead.
			m_slideshow.setTag(Tag.makeTag(context,API.getTagId(-1008)==0?-1005:-1008,null,0,null));
			m_slideshow.setSize(context.getResources().getInteger(R.integer.wallpaper_size));
			m_slideshow.setFlippingDelay(30*1000);
			// 6*60*60*1000 is 21,600,000 ms, i.e. six hours.
			m_slideshow.setRefreshDelay(6*60*60*1000);
			m_slideshow.setInteractive(false);
			m_slideshow.setSource("wallpaper");
			m_slideshow.setListener(this);
		}
		
		@Override
		public void onCreate(SurfaceHolder holder) {
			// A preview flips every 5 seconds instead of 30, and this must happen before start().
			if (isPreview())
				m_slideshow.setFlippingDelay(5*1000);
			m_slideshow.start();
			update();
		}
		
		@Override
		public void onDestroy() {
			m_slideshow.stop();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (!visible)
				m_slideshow.pause();
			else {
				m_slideshow.resume();
				update();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset,float yOffset,float xStep,float yStep,int xPixels,int yPixels) {
			m_xofs = xOffset;
			m_yofs = yOffset;
			update();
		}
		
		private void update() {
			if (!isVisible())
				Log.w("Update requested but wallpaper is not visible");
			else {
				SurfaceHolder holder = getSurfaceHolder();
				Canvas c = holder.lockCanvas();
				if (c!=null) {
					try {
						if (m_bmp!=null) {
							Rect r = holder.getSurfaceFrame();
							// A preview ignores scrolling and centres the image.
							float xofs = isPreview()?0.5f:m_xofs, yofs = isPreview()?0.5f:m_yofs;
							int delay = (int) (System.currentTimeMillis()-m_start);
							// fade the new image in over the old one during the first second
							if (delay<1000) {
								if (m_old!=null) {
									paint.setAlpha(0xff);
									paint.setFilterBitmap(false);
									m_old = drawBitmap(c,m_old,r,xofs,yofs,paint);
								}
								// Alpha ramps linearly, so at 500 ms it is 255*500/1000 = 127.
								paint.setAlpha(0xff*delay/1000);
								paint.setFilterBitmap(false);
								m_bmp = drawBitmap(c,m_bmp,r,xofs,yofs,paint);
								// Posting another update keeps redrawing until the first second
								// has passed, which finishes the fade.
								new Handler().post(new Runnable() {
									@Override public void run() { update(); }
								});
							} else {
								if (m_old!=null)
									m_old = null;
								paint.setAlpha(0xff);
								paint.setFilterBitmap(true);
								m_bmp = drawBitmap(c,m_bmp,r,xofs,yofs,paint);
							}
						}
					} finally {
						holder.unlockCanvasAndPost(c);
					}
				}
			}
		}
		
		private Bitmap drawBitmap(Canvas c,Bitmap bmp,Rect r,float xofs,float yofs,Paint paint) {
			int bw = bmp.getWidth(), bh = bmp.getHeight(), rw = r.width(), rh = r.height();
			// Picks the larger of the two ratios so the image covers the surface. A 1000x500
			// bitmap on 720x1280 gives 1,280,000 against 360,000, so scale = 1280/500 = 2.56,
			// which makes it 2560x1280.
			float scale = bw*rh<rw*bh ? (float)rw/bw : (float)rh/bh;
			float w = scale*bw, h = scale*bh;
			if (scale!=1) {
				int newW = (int)w, newH = (int)h;
				try {
					// The resized bitmap is returned and stored back by update. If memory runs
					// out, the original is drawn and the canvas scales it into dest.
					bmp = BitmapUtils.resize(bmp,newW,newH);
				} catch (OutOfMemoryError e) { }
			}
			// The offset from 0 to 1 chooses which part of the overflow shows. In the example, x =
			// xofs*(720-2560), so 0.5 gives -920.
			float x = xofs*(rw-w), y = yofs*(rh-h);
			dest.set(x,y,x+w,y+h);
			c.drawBitmap(bmp,null,dest,paint);
			return bmp;
		}
		
		@Override
		public void onImageChanged(Bitmap bmp) {
			// The outgoing image is kept so update can draw it under the fade.
			m_old = m_bmp;
			m_bmp = bmp;
			m_start = System.currentTimeMillis();
			update();
		}
		
	}
	
}
