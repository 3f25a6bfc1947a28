package com.solvarex.appygeekchina.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Media implements Parcelable, Comparable {

	/**
	 * Sort by size: decreasing area.
	 */
	public static final Comparator<Media> ORDER_BY_SIZE = new Comparator<Media>() {

		@Override
		public int compare(final Media m1, final Media m2) {
			int v = 0;

			if (m1 != null && m2 != null) {
				if (!m1.url.equals(m2.url)) {
					v = (m2.width * m2.height) - (m1.width * m1.height);
				}
			}
			else if (m2 != null) {
				v = 1;
			}
			else if (m1 != null) {
				v = -1;
			}

			return v;
		}
	};

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {

		@Override
		public Media createFromParcel(final Parcel in) {
			// Read order must match writeToParcel field for field.
			Media media = new Media();

			media.url = in.readString();
			media.contentType = in.readString();
			media.link = in.readString();
			media.width = in.readInt();
			media.height = in.readInt();
			media.title = in.readString();
			media.copyright = in.readString();

			return media;
		}

		@Override
		public Media[] newArray(final int size) {
			return new Media[size];
		}
	};

	/**
	 * Create new image media.
	 */
	public static Media makeImage(String url, int width, int height) {
		Media media = new Media();

		media.url = url; // Media URL.
		media.contentType = "img"; // Media type.
		media.link = null; // Null for images, else video URL.
		media.width = width; // Media width, in pixels.
		media.height = height; // Media height, in pixels.
		media.title = null; // Null if untitled.
		media.copyright = null; // Copyright and credits.

		return media;
	}

	public String url; // Media URL.
	public String contentType; // Media type.
	public String link; // Null for images, else video URL.
	public int width; // Media width, in pixels.
	public int height; // Media height, in pixels.
	public String title; // Null if untitled.
	public String copyright; // Copyright and credits.

	Media() {
	}

	/**
	 * Return true for a media with a web link.
	 * Else a media without web link is just an uploaded image.
	 */
	public boolean isVideo() {
		return link != null;
	}

	@Override
	public int compareTo(final Object o) {
		// Throws ClassCastException for a non-Media argument.
		return ORDER_BY_SIZE.compare(this, (Media) o);
	}

	@Override
	public boolean equals(final Object o) {
		// Equality is on url alone, and two null urls are equal.
		return o instanceof Media && (url == null ? ((Media) o).url == null : url.equals(((Media) o).url));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(url);
		out.writeString(contentType);
		out.writeString(link);
		out.writeInt(width);
		out.writeInt(height);
		out.writeString(title);
		out.writeString(copyright);
	}

	@Override
	public String toString() {
		return url;
	}
}
