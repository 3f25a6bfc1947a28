package android.ext.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.ext.net.HttpCache;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BitmapFactory {

	/**
	 * Fixed pool of three threads available to callers for background image work.
	 */
	public static final Executor DEFAULT_EXECUTOR;

	private static final ArrayList<BitmapDecoder> DECODERS;
	private static final Properties HEADERS;

	private static int MAXIMUM_SIZE = 0;
	private static int SAMPLE_SIZE = 0;

	static {
		DECODERS = new ArrayList<BitmapDecoder>();
		// Registration order is lookup order, so decoders added later only see URLs these three
		// reject.
		addDecoder(new HttpDecoder());
		addDecoder(new ResourcesDecoder());
		addDecoder(new FileDecoder());
		HEADERS = new Properties();
		// max-stale is in seconds: 2678400 / 86400 = 31 days that stale cached images may still be
		// served.
		HEADERS.setProperty("Cache-Control", "max-stale=2678400");
		DEFAULT_EXECUTOR = Executors.newFixedThreadPool(3);
	}

	/**
	 * Caps the result at 4096 and memoizes the first canvas-derived value. Without a canvas it
	 * returns 2048 without storing it, so a later call with a canvas can still set the limit. A
	 * canvas reporting 8192 yields 4096.
	 */
	public static int getMaximumSize( final Canvas canvas ) {
		if( MAXIMUM_SIZE == 0 ) {
			if( canvas != null ) {
				MAXIMUM_SIZE = Math.min(canvas.getMaximumBitmapHeight(), 4096);
			} else return 2048;
		}
		return MAXIMUM_SIZE;
	}

	/**
	 * Zero makes getSampleSize compute the value again on its next call.
	 */
	public static void setSampleSize( final int sampleSize ) {
		BitmapFactory.SAMPLE_SIZE = sampleSize;
	}

	public static int getSampleSize( final Context ctx ) {
		if( SAMPLE_SIZE == 0 ) {
			final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			final int MAX_MEMORY = (int)Runtime.getRuntime().maxMemory();
			// Halves decode resolution when fewer than ten full-screen frames at 4 bytes per pixel
			// fit in the heap limit. For example, 64 MB over 4 × 1080 × 1920 is 8, giving 2.
			SAMPLE_SIZE = MAX_MEMORY / (4 * metrics.widthPixels * metrics.heightPixels) < 10 ? 2 : 1;
		}
		return SAMPLE_SIZE;
	}

	// images come through HttpClient, so their disk cache is the HTTP response cache
	public static long getDiskCacheSize() {
		return HttpCache.size();
	}

	public static void setDiskCacheEnabled( final Context ctx, final boolean enabled ) {
		if( enabled ) HttpCache.install(ctx);
		else HttpCache.clear();
	}

	public static void addDecoder( final BitmapDecoder decoder ) {
		DECODERS.add(decoder);
	}

	private static BitmapDecoder findDecoder( final String url ) {
		for( final BitmapDecoder decoder : DECODERS ) {
			if( decoder.accept(url) == true ) {
				return decoder;
			}
		}
		return null;
	}

	/**
	 * With allowBlocking false no decoding happens and a cache miss returns null. A freshly
	 * decoded bitmap has its density set before it is cached under its URL.
	 */
	public static Bitmap decodeUrl( final Context ctx, final String url, final boolean allowBlocking ) {
		Bitmap bmp = null;
		if( url != null ) {
			bmp = BitmapMemoryCache.get(url);
			if( bmp == null && allowBlocking == true ) {
				bmp = decodeUrl(ctx, url);
				if( bmp != null ) {
					updateDensity(ctx, bmp);
					BitmapMemoryCache.put(url, bmp);
				}
			}
		}
		return bmp;
	}

	/**
	 * Loops until a decoder returns or a failure ends it. OutOfMemoryError is retried once after
	 * emptying the memory cache and waiting 500 ms, EOFException once right away, and other
	 * IOExceptions not at all; in each case the result ends as null. An unsupported URL's
	 * IllegalArgumentException is not caught and reaches the caller.
	 */
	private static Bitmap decodeUrl( final Context ctx, final String url ) {
		for( int i=0; ; i++ ) {
			try {
				final BitmapDecoder decoder = findDecoder(url);
				if( decoder != null ) {
					return decoder.decodeUrl(ctx, url);
				} else throw new IllegalArgumentException(new StringBuilder().append("Unsupported URL: ").append(url).toString());
			} catch( final OutOfMemoryError e ) {
				if( i < 1 ) {
					Log.w("Out of memory error, retry...");
					BitmapMemoryCache.clear();
					try { Thread.sleep(500); } catch( InterruptedException ignore ) {}
				} else {
					Log.e("Out of memory error", e);
					break;
				}
			} catch( final EOFException e ) {
				if( i == 0 ) {
					Log.w("CDN error, retry...");
				} else {
					Log.e(new StringBuilder().append("Could not decode URL ").append(url).toString(), e);
					break;
				}
			} catch( final IOException e ) {
				Log.e(new StringBuilder().append("Could not decode URL ").append(url).toString(), e);
				break;
			}
		}
		return null;
	}

	/**
	 * Gives the bitmap the display's densityDpi, so it is drawn at its pixel size on this screen
	 * rather than scaled from another density.
	 */
	private static void updateDensity( final Context ctx, final Bitmap bmp ) {
		final int density = ctx.getResources().getDisplayMetrics().densityDpi;
		if( bmp.getDensity() != density ) {
			Log.w("Bitmap has wrong density, updating it!");
			bmp.setDensity(density);
		}
	}

	/**
	 * skip keeps going until byteCount bytes are passed or the stream ends. When the wrapped skip
	 * returns 0, one byte is read to make progress, and -1 stops the loop. For skip(100) with the
	 * wrapped skip returning 0, it reads a byte, counts 1, and tries again for 99.
	 */
	private static class PatchInputStream extends FilterInputStream {

		public PatchInputStream( final InputStream in ) {
			super(in);
		}

		@Override
		public long skip( final long byteCount ) throws IOException {
			long m = 0;
			while( m < byteCount ) {
				long _m = in.skip(byteCount - m);
				if( _m == 0 ) {
					final int b = read();
					if( b >= 0 ) {
						_m = 1;
					} else break;
				}
				m += _m;
			}
			return m;
		}
	}

	public static class FileDecoder implements BitmapDecoder {

		@Override
		public boolean accept( final String url ) {
			return url.startsWith("file://");
		}

		@Override
		public Bitmap decodeUrl( final Context ctx, final String url ) throws IOException {
			final String filePath = url.substring(7);
			Bitmap bmp;
			final InputStream in = new FileInputStream(filePath);
			try {
				bmp = android.graphics.BitmapFactory.decodeStream(new BufferedInputStream(in));
				if( bmp == null ) {
					throw new IOException("BitmapFactory returned null");
				}
			} finally {
				in.close();
			}
			return bmp;
		}
	}

	public static class HttpDecoder implements BitmapDecoder {

		@Override
		public boolean accept( final String url ) {
			return url.startsWith("http://") || url.startsWith("https://");
		}

		@Override
		public Bitmap decodeUrl( final Context ctx, final String url ) throws IOException {
			Bitmap bmp;
			// The connection is closed in finally whether decoding works or fails. The stream is
			// wrapped so skips made while decoding reach their full count.
			final HttpConnection cnx = HttpClient.doGet(ctx, HEADERS, url);
			try {
				final InputStream in = new PatchInputStream(cnx.getInputStream());
				bmp = android.graphics.BitmapFactory.decodeStream(in);
				if( bmp == null ) {
					throw new IOException("BitmapFactory returned null");
				}
			} finally {
				cnx.disconnect();
			}
			return bmp;
		}
	}

	public static class ResourcesDecoder implements BitmapDecoder {

		@Override
		public boolean accept( final String url ) {
			return url.startsWith("res://");
		}

		@Override
		public Bitmap decodeUrl( final Context ctx, final String url ) throws IOException {
			final String resName = url.substring(6);
			Bitmap bmp = null;
			try {
				final int resId = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
				bmp = ((BitmapDrawable)ctx.getResources().getDrawable(resId)).getBitmap();
			} catch( Resources.NotFoundException ignore ) {
			} catch( ClassCastException ignore ) {}
			return bmp;
		}
	}
}
