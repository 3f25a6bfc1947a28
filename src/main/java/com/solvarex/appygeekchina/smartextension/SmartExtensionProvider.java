/*
 * Serves images to the smartwatch as PNG files through content URIs that wrap an ordinary image
 * URL. getUri turns a URL, after API.getImageUrl has rewritten it, into a URI under this
 * provider's prefix by replacing "://" with "/". getUrl reverses that mapping. openFile calls
 * getUrl on the requested URI, decodes the image, writes it to a temporary PNG, and returns a
 * read-only descriptor. Only reading is supported: insert, update and delete throw, and query
 * returns null.
 */
package com.solvarex.appygeekchina.smartextension;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.ext.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.solvarex.appygeekchina.cms.API;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SmartExtensionProvider extends ContentProvider
{
	/* 
	 * データの処理及び提供のためのコンテントプロバイダークラスです。
	 * 
	 */
    @Override
    public boolean onCreate(){
        return true;
    }

    public static String getUri(Context context, String src)
    {
    	/* 
    	 * スマートウォッチにデータを送る際のURIを作成するメソッドです。
    	 * <Args> 
    	 * Context context: アプリケーションのコンテクスト
    	 * String src: URL
    	 * <Return> コンテントURI文字列（srcがnullの場合はnull）
    	 */
    	if (src == null)
    		return null;
		// The URL is first rewritten by API.getImageUrl, and the numeric arguments are passed
		// through unchanged, so the URI encodes the rewritten URL rather than the caller's.
		src = API.getImageUrl(context, src, 200, -1, 9);
		src = "content://com.solvarex.appygeekchina.smartextension.provider/" + src.replace("://", "/");
		return src;
    }
    
    public static String getUrl(Context context, String uri)
    {
    	/* 
    	 * URIに基づいてURLを作成するメソッドです。
    	 * <Args> 
    	 * Context context: アプリケーションのコンテクスト
    	 * String uri: URI
    	 * <Return> URL文字列（uriがnullの場合はnull）
    	 */
    	if (uri == null)
    		return null;
		// The caller must pass a URI that starts with the provider prefix, because exactly that
		// many characters are cut off without any check.
		uri = uri.substring("content://com.solvarex.appygeekchina.smartextension.provider/".length());
		uri = uri.replaceFirst("/", "://");
		return uri;
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
         String url = uri.toString();
         // check for proper URI
         if (!url.startsWith("content://com.solvarex.appygeekchina.smartextension.provider/"))
             throw new FileNotFoundException(url);
         // check for proper file mode
         if (!mode.equals("r"))
             throw new FileNotFoundException(url);
         // Decode the image into a temporary PNG file and hand out a read-only descriptor
         IOException ex = null;
         try{
             // A null bitmap is turned into an IOException, so it reaches the caller in the same
             // way as any other read or write failure.
             Bitmap bitmap = BitmapFactory.decodeUrl(getContext(), getUrl(getContext(), url), true);
             if (bitmap == null)
             	throw new IOException("Could not decode URI " + url);
              
             // The temporary file is created in the app's cache directory. With a null suffix,
             // File.createTempFile gives the name a ".tmp" ending.
             File temp = File.createTempFile(getClass().getName(), null, getContext().getCacheDir());
             try {
             	FileOutputStream out = new FileOutputStream(temp);
             	try {
             		// PNG is lossless, so the quality argument of 0 has no effect on the output.
             		bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
             		out.flush();
             	} finally {
             		out.close();
             	}
             	ParcelFileDescriptor ret = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
             	return ret;
             } finally {
             	// the open descriptor stays readable after the file is removed
             	if (!temp.delete())
             		throw new IOException("Could not delete temp file");
             }
         } catch (IOException e){
        	 // Every IOException is caught here, whether from decoding, writing or deleting. This
        	 // includes a failed delete in the inner finally, which replaces the pending return.
        	 ex = e;
         }
         // openFile may only throw FileNotFoundException, so the original message is carried over
         // into one.
         throw new FileNotFoundException(ex.getMessage());
    }

    @Override
    public String getType(Uri uri){
        // The same type is returned for every URI, matching the PNG that openFile always writes.
        return "image/png"; 
    }

    @Override
    public Uri insert(Uri uri, ContentValues values){
        throw new UnsupportedOperationException();
     }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        throw new UnsupportedOperationException();
     }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder){
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){
        throw new UnsupportedOperationException();
    } 
}
