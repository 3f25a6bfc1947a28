package com.solvarex.appygeekchina.cms;

import android.ext.text.StringUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.solvarex.appygeekchina.social.RSS;

import java.util.Comparator;

/**
 * News provider.
 */
public class Provider implements Parcelable, Comparable {

	/**
	 * Sort by normalized name.
	 */
	public static final Comparator<Provider> ORDER_BY_NAME = new Comparator<Provider>() {

		@Override
		public int compare(final Provider p1, final Provider p2) {
			int v = 0;

			if (p1 == null || p2 == null) {
				v = (p2 == null ? (p1 == null ? 0 : -1) : 1);
			}
			else if (p1.id != p2.id) {
				v = StringUtils.compareToNormalized(p1.name, p2.name);
				if (v == 0) {
					// Compare on identity
					v = p1.id - p2.id;
				}
			}

			return v;
		}
	};

	public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {

		@Override
		public Provider createFromParcel(final Parcel in) {
			// Read order must match writeToParcel field for field.
			Provider provider = new Provider();

			provider.id = in.readInt();
			provider.name = in.readString();
			provider.category = in.readString();
			provider.desc = in.readString();
			provider.new_ = (in.readInt() != 0);
			provider.filter = (in.readInt() != 0);

			return provider;
		}

		@Override
		public Provider[] newArray(final int size) {
			return new Provider[size];
		}
	};

	/**
	 * Create a new provider.
	 */
	public static Provider makeProvider(int id, String name) {
		Provider provider = new Provider();

		provider.id = id; // Provider ID.
		provider.name = name; // Provider name.
		// category and desc start empty rather than null.
		provider.category = ""; // Provider category.
		provider.desc = ""; // Provider description.
		provider.new_ = false; // Provider is new.
		provider.filter = false; // Provider is filtered.

		return provider;
	}

	public int id; // Provider ID.
	public String name;  // Provider name.
	public String category; // Provider category.
	public String desc;  // Provider description.
	public boolean new_; // Provider is new.
	public boolean filter; // Provider is filtered.

	Provider() {
	}

	/**
	 * A category provider has a negative ID.
	 */
	public boolean isCategory() {
		// A negative id marks a category.
		return (id < 0);
	}

	public boolean isRSS() {
		return RSS.isProvider(id);
	}

	/**
	 * RSS providers are never filterable.
	 */
	public boolean isFilterable() {
		// Filterable unless the id is an RSS provider id.
		return !isRSS();
	}

	/**
	 * Sort by normalized name.
	 */
	@Override
	public int compareTo(final Object o) {
		return ORDER_BY_NAME.compare(this, (Provider) o);
	}

	@Override
	public boolean equals(final Object o) {
		// Identity is the id alone.
		return o instanceof Provider && ((Provider) o).id == id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(category);
		out.writeString(desc);
		// Booleans travel as 1 or 0, and the reader takes any nonzero as true.
		out.writeInt(new_ ? 1 : 0);
		out.writeInt(filter ? 1 : 0);
	}

	@Override
	public String toString() {
		return name;
	}
}
