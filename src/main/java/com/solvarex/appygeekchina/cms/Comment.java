package com.solvarex.appygeekchina.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Comment implements Parcelable {

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {

		@Override
		public Comment createFromParcel(final Parcel in) {
			Comment comment = new Comment();

			comment.id = in.readString();
			comment.name = in.readString();
			comment.icon = in.readString();
			comment.pubDate = in.readLong();
			comment.msg = in.readString();

			return comment;
		}

		@Override
		public Comment[] newArray(final int size) {
			return new Comment[size];
		}
	};

	/**
	 * Create new comment.
	 */
	public static Comment makeComment(String id, String name, String icon, long pubDate, String msg) {
		Comment comment = new Comment();

		comment.id = id; // Comment ID.
		comment.name = name; // Author name.
		comment.icon = icon; // Author icon URL.
		comment.pubDate = pubDate; // Publication date, in ms.
		comment.msg = msg; // Comment text.

		return comment;
	}

	public String id; // Comment ID.
	public String name; // Author name.
	public String icon; // Author icon URL.
	public long pubDate; // Publication date, in ms.
	public String msg; // Comment text.

	Comment() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(icon);
		out.writeLong(pubDate);
		out.writeString(msg);
	}
}
