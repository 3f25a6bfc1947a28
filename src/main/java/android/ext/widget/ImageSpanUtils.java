/*
 * Puts the image for a URL into the R.id.img layer of a LayerDrawable. setImageDrawable first
 * calls DrawableFactory.decodeUrl with its flag false on the calling thread. When that yields
 * null, it shows a transparent placeholder and starts an ImageDownloadTask, which retries with the
 * flag true on DrawableFactory.DEFAULT_EXECUTOR and swaps in the result. The R.id.img_progress
 * layer, when present, animates from onPreExecute to onPostExecute.
 */
package android.ext.widget;

import android.content.Context;
import android.ext.graphics.drawable.AnimatedDrawable;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.DrawableFactory;
import android.ext.os.AsyncTask;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;

import com.solvarex.appygeekchina.R;

public final class ImageSpanUtils
{
	/**
	 * Builds a new transparent drawable on each call, so no two layers share the placeholder.
	 */
	private static Drawable NULL()
	{
		return new ColorDrawable(Color.TRANSPARENT);
	}

	public static void setImageDrawable(Context context, LayerDrawable layer, String url, boolean cache)
	{
		if (url == null)
		{
			layer.setDrawableByLayerId(R.id.img, NULL());
			// Invalidating makes the layer redraw with the replaced image.
			layer.invalidateSelf();
		}
		else
		{
			Drawable d = DrawableFactory.decodeUrl(context, url, false);
			if (d != null)
			{
				layer.setDrawableByLayerId(R.id.img, d);
				layer.invalidateSelf();
			}
			else
			{
				// Show an empty image while the real one is downloaded
				layer.setDrawableByLayerId(R.id.img, NULL());
				layer.invalidateSelf();

				new ImageDownloadTask(context, layer, url, cache).execute();
			}
		}
	}

	private static class ImageDownloadTask extends AsyncTask<Drawable>
	{
		private String m_url;
		private LayerDrawable m_layer;
		private AnimatedDrawable m_progress;
		private boolean m_cache;

		public ImageDownloadTask(Context context, LayerDrawable layer, String url, boolean cache)
		{
			super(context, DrawableFactory.DEFAULT_EXECUTOR);
			m_layer = layer;
			m_progress = (AnimatedDrawable)layer.findDrawableByLayerId(R.id.img_progress);
			m_url = url;
			m_cache = cache;
		}

		@Override
		protected void onPreExecute()
		{
			if (m_progress != null)
			m_progress.start();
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
			if (d == null)
			{
				Drawable icon = getContext().getResources().getDrawable(R.drawable.ic_broken);
				// A null result shows the broken-image icon instead of leaving the empty
				// placeholder.
				d = new CenterDrawable(icon, 0);
			}

			// The cast requires the layer given to setImageDrawable to be a TransitionDrawable
			// whenever the download path runs; the swap is then crossfaded over 300 ms.
			m_layer.setDrawableByLayerId(R.id.img, d);
			((TransitionDrawable)m_layer).startTransition(300);
		}

		@Override
		protected void onPostExecute()
		{
			if (m_progress != null)
			m_progress.stop();
		}
	}
}
