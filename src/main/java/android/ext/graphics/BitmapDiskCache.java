/*
 * Keeps decoded bitmaps in a DiskLruCache, keyed by the MD5 hex of each image URL, with each entry
 * holding one PNG value. open returns null if the cache cannot be opened. get, put and touch hash
 * the URL and then read, write or refresh that entry, logging IOExceptions instead of throwing
 * them. close releases the cache and nulls the field.
 */
package android.ext.graphics;

import android.content.Context;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;

public class BitmapDiskCache
{
	private DiskLruCache m_cache;
	private final ExecutorService m_executor = java.util.concurrent.Executors.newSingleThreadExecutor();

	private BitmapDiskCache(Context context) throws IOException
	{
		// External storage is used unless it is unmounted and removable
		boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// Makes external true when storage is mounted or is not removable; getExternalCacheDir may
		// still return null, which falls back to the internal cache below.
		if (!external && Environment.isExternalStorageRemovable())
		external = false;
		else
		external = true;

		File cacheDir;
		if  (external)
		cacheDir = context.getExternalCacheDir();
		else
		cacheDir = null;

		if (cacheDir == null)
		cacheDir = context.getCacheDir();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Budget is four bytes per pixel times ten screens: for 1080x1920, 1080*4*1920*10 =
		// 82,944,000 bytes, logged as 79 MB by integer division.
		int size = metrics.widthPixels * 4 * metrics.heightPixels * 10; // Allow for enough images for 10 screens
		Log.d("Opening disk image cache (" + size / (1024 * 1024) + " MB)");
		// Each entry has exactly one value, at index 0, which get and put use.
		m_cache = DiskLruCache.open(new File(cacheDir, "images"), /*versionCode*/1, /*valueCount*/1, size);
	}

	/**
	 * Returns null instead of throwing when the cache cannot be opened, so callers must check
	 * before use.
	 */
	public static BitmapDiskCache open(Context context)
	{
		BitmapDiskCache cache;
		try
		{
			cache = new BitmapDiskCache(context);
		}
		catch (IOException e)
		{
			Log.e("Could not open disk image cache", e);
			cache = null;
		}
		return cache;
	}

	public synchronized void close()
	{
		if (m_cache != null)
		{
			Log.d("Closing disk image cache");
			try
			{
				m_cache.close();
			}
			catch (IOException e)
			{
				Log.e("Could not close disk image cache", e);
			}
			// Nulling the field makes a repeated close a no-op and makes size report 0.
			m_cache = null;
		}
	}

	public long size()
	{
		return m_cache == null ? 0 : m_cache.size();
	}

	private static String getKey(String url)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] str = url.getBytes("UTF-8");
			byte[] md5 = digest.digest(str);
			return BitmapDiskCache.toString(md5);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static String toString(byte[] bytes)
	{
		char[] buf = new char[bytes.length * 2];
		int pos = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			// The byte is sign-extended into the int and the masks drop the extra bits: 0xAB
			// becomes -85, then (b & 0xF0) >> 4 is 10, giving 'a', and b & 0x0F is 11, giving 'b'.
			int b = bytes[i];
			buf[pos++] = DIGITS[(b & 0xF0) >> 4];
			buf[pos++] = DIGITS[b & 0x0F];
		}
		return new String(buf);
	}

	public Bitmap get(String url)
	{
		DiskLruCache.Snapshot snapshot;
		try
		{
			snapshot = m_cache.get(getKey(url));
			if (snapshot == null)
			return null;
		}
		catch (IOException e)
		{
			Log.e("Could not read " + url + " from disk image cache", e);
			return null;
		}

		try
		{
			InputStream _in = snapshot.getInputStream(/*index*/0);
			if (_in == null)
			throw new IOException("Could not get InputStream");
			InputStream in = new BufferedInputStream(_in);
			try
			{
				Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
				if (bmp != null)
				{
					return bmp;
				}
				// A file that does not decode is handled like a read error: it is logged and null
				// is returned.
				throw new IOException("BitmapFactory returned null");
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			Log.e("Could not read " + url + " from disk image cache", e);
			return null;
		}
		finally
		{
			// Closing the snapshot on every path after it is obtained releases its stream even
			// when decoding fails.
			snapshot.close();
		}
	}

	public void put(String url, Bitmap bmp)
	{
		DiskLruCache.Editor editor;
		try
		{
			editor = m_cache.edit(getKey(url));
			// DiskLruCache gives a null editor while another edit of the same key is open, so that
			// put is logged and skipped.
			if (editor == null)
			throw new IOException("Could not get Editor");
		}
		catch (IOException e)
		{
			Log.e("Could not write " + url + " to disk image cache", e);
			return;
		}

		try
		{
			OutputStream out = new BufferedOutputStream(editor.newOutputStream(/*index*/0));
			try
			{
				if (!bmp.compress(Bitmap.CompressFormat.PNG, /*quality*/0, out))
				throw new IOException("Bitmap compression failed");
			}
			finally
			{
				out.close();
			}
			// Commit comes after the stream is closed so that the written data is complete when
			// the entry is published.
			editor.commit();
		}
		catch (IOException e)
		{
			Log.e("Could not write " + url + " to disk image cache", e);
			try
			{
				// Aborting discards the partial write so the key can be edited again; a failure to
				// abort is ignored because the write error is already logged.
				editor.abort();
			}
			catch (IOException e1)
			{
			}
		}
	}

	public void touch(String url)
	{
		try
		{
			DiskLruCache.Snapshot snapshot = m_cache.get(getKey(url)); // get() moves the entry to the head of the LRU
			if (snapshot != null) snapshot.close();
		}
		catch (IOException e)
		{
			Log.e("Could not touch " + url + " from disk image cache", e);
		}
	}

	public void clear()
	{
		Log.d("Clearing disk image cache");
		try
		{
			m_cache.delete();
		}
		catch (IOException e)
		{
			Log.e("Could not clear disk image cache", e);
		}
	}

	/**
	 * The executor has a single thread, so tasks submitted to it run one at a time in submission
	 * order.
	 */
	ExecutorService getExecutor()
	{
		return m_executor;
	}
}
