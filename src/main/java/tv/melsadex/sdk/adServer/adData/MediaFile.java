/*
 * Plain holder for one media file entry (URL, pixel size, bitrate and MIME type), with the URL
 * also available as an Android Uri.
 */
package tv.melsadex.sdk.adServer.adData;

import android.net.Uri;

public class MediaFile {

    public String url;
    public int width;
    public int height;
    public int bitrate;
    public String mimeType;

    public Uri getUri() {
        // Parses again on every call; nothing is cached.
        return Uri.parse(url);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth(){return width;}

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        // Concatenating with the empty string makes a null url print as "null" instead of
        // throwing.
        return "" + url;
    }
}
