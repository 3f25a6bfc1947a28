/*
 * Holds one link record, flattens it to and from an Android Parcel, and maps link IDs to a
 * drawable icon. Two links are equal when their IDs match; the text fields play no part.
 */
package com.solvarex.appygeekchina.cms;

import android.content.Context;
import android.ext.content.pm.PackageUtils;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygeekchina.R;

public class Link implements Parcelable {

	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {

		@Override
		public Link createFromParcel(final Parcel in) {
			Link link = new Link();

			link.id = in.readInt();
			link.type = in.readString();
			link.title = in.readString();
			link.desc = in.readString();
			link.url = in.readString();

			return link;
		}

		@Override
		public Link[] newArray(final int size) {
			return new Link[size];
		}
	};

	/**
	 * This static method return icon from link id.
	 */
	public static Drawable getIcon(Context context, int id) {
		Drawable icon = null;

		// IDs 1 to 4 each pass a package name and a bundled fallback drawable to
		// PackageUtils.getIcon; any other ID, including 0 or negatives, leaves icon null, so
		// callers must handle a null return.
		switch (id) {
			case 1: // Wikipedia
				icon = PackageUtils.getIcon(context, "org.wikipedia", R.drawable.wikipedia_icon);
				break;

			case 2: // Google
				icon = PackageUtils.getIcon(context, "com.google.android.googlequicksearchbox", R.drawable.google_icon);
				break;

			case 3: // YouTube
				icon = PackageUtils.getIcon(context, "com.google.android.youtube", R.drawable.youtube_icon);
				break;

			case 4: // Twitter
				icon = PackageUtils.getIcon(context, "com.twitter.android", R.drawable.twitter_icon);
				break;

			default:
				break;
		}

		return icon;
	}

	public int id; // Link ID.
	public String type; // Link type.
	public String title; // Link title.
	public String desc; // Link description.
	public String url; // Link document URL.

	Link() {
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Link && ((Link) o).id == id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(id);
		out.writeString(type);
		out.writeString(title);
		out.writeString(desc);
		out.writeString(url);
	}

	@Override
	public String toString() {
		return url;
	}
}
