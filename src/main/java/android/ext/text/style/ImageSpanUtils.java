package android.ext.text.style;

import android.content.Context;
import android.content.res.Resources;
import android.ext.graphics.drawable.AnimatedDrawable;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.DrawableFactory;
import android.ext.os.AsyncTask;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;

import com.solvarex.appygeekchina.R;

/**
 * Some useful rich text formatting functions.
 */
public final class ImageSpanUtils {

	/**
	 * Shows a progress animation, decodes the URL in the background, then swaps the result into
	 * the img layer with a cross-fade.
	 */
	private static class ImageDownloadTask extends AsyncTask<Drawable> {

		public ImageDownloadTask(Context context, LayerDrawable layer, String url) {
			super(context, DrawableFactory.DEFAULT_EXECUTOR);
			m_layer = layer;
			// The progress layer is optional, but if present it must be an AnimatedDrawable.
			m_progress = (AnimatedDrawable)layer.findDrawableByLayerId(R.id.img_progress);
			m_url = url;
		}

		@Override
		protected void onPreExecute() {
			if (m_progress != null)
				m_progress.start();
		}

		@Override
		protected void doInBackground() throws Exception {
			// Decode the image synchronously in the background.
			Drawable d = DrawableFactory.decodeUrl(getContext(), m_url, true);
			// The layer is updated from onProgressUpdate, not from this background method. A null
			// result means the decode failed.
			publishProgress(d);
		}

		@Override
		protected void onProgressUpdate(Drawable d) {
			Drawable image = d;
			if (image == null) {
				// fallback. display a broken icon instead of the artwork.
				Resources resources = getContext().getResources();
				Drawable drawable = resources.getDrawable(R.drawable.ic_broken);
				image = new CenterDrawable(drawable, 0);
			}
			// update the image artwork (it could be the broken icon if failed to download it.)
			m_layer.setDrawableByLayerId(R.id.img, image);
			// start the transition to the new artwork.
			((TransitionDrawable)m_layer).startTransition(300);
		}

		@Override
		protected void onPostExecute() {
			if (m_progress != null)
				m_progress.stop();
		}

		private String m_url;
		private LayerDrawable m_layer;
		private AnimatedDrawable m_progress;

	}

	/**
	 * Set the image of a LayerDrawable.
	 * 
	 * @param layer
	 *            A LayerDrawable with an R.id.img layer
	 * @param url
	 *            The URL of the image to load
	 */
	public static void setImageDrawable(Context context, LayerDrawable layer, String url) {
		if (url == null) {
			// display a fully transparent image
			layer.setDrawableByLayerId(R.id.img, nullDrawable());
			// The layer must redraw because its img layer was replaced.
			layer.invalidateSelf();
		} else {
			// decode image from file cache synchronously.
			Drawable d = DrawableFactory.decodeUrl(context, url, false);
			if (d != null) {
				// the file was found in the file cache and we have a usable artwork.
				layer.setDrawableByLayerId(R.id.img, d);
				layer.invalidateSelf();
			} else {
				// the artwork was not found in the file cache, or it could not be decoded; we must download it.
				layer.setDrawableByLayerId(R.id.img, nullDrawable());
				layer.invalidateSelf();
				// download and decode image in a background thread.
				ImageDownloadTask task = new ImageDownloadTask(context, layer, url);
				task.execute();
			}
		}
	}

	private static Drawable nullDrawable() {
		return new ColorDrawable(0); // fully transparent
	}

}
