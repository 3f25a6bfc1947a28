/*
 * Holds a regional channel's ID, name, icon URL, code and locale, orders regions by normalized
 * name, and flattens them to and from an Android Parcel. Equality goes by ID only, and the
 * comparator also treats equal IDs as equal, so sorting and equals agree.
 */
package com.solvarex.appygeekchina.cms;

import android.ext.text.StringUtils;
import android.ext.util.LocaleUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Locale;

/**
 * Regional channel
 * Stores a region information.
 */
public class Region implements Parcelable, Comparable {

	/**
	 * Sort by normalized name.
	 */
	public static final Comparator<Region> ORDER_BY_NAME = new Comparator<Region>() {

		@Override
		public int compare(final Region r1, final Region r2) {
			int v = 0;

			// A null sorts after any region: compare(null, r) gives 1 and compare(r, null) gives
			// -1, while two nulls give 0.
			if (r1 == null || r2 == null) {
				v = (r2 == null ? (r1 == null ? 0 : -1) : 1);
			}
			else if (r1.id != r2.id) {
				v = StringUtils.compareToNormalized(r1.name, r2.name);
				// Names equal after normalization fall back to the ID difference, so regions 3 and
				// 7 with the same name order 3 before 7.
				if (v == 0) {
					// Compare on identity
					v = r1.id - r2.id;
				}
			}

			return v;
		}
	};

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {

		@Override
		public Region createFromParcel(final Parcel in) {
			Region region = new Region();

			region.id = in.readInt();
			region.name = in.readString();
			region.iconUrl = in.readString();
			region.code = in.readString();
			// The locale travels as the string LocaleUtils.toString writes and is parsed back
			// here, so both sides must keep it in the same position.
			region.locale = LocaleUtils.parseLocale(in.readString());

			return region;
		}

		@Override
		public Region[] newArray(final int size) {
			return new Region[size];
		}
	};

	/**
	 * Create a new region.
	 */
	public static Region makeRegion(int id, String name) {
		Region region = new Region();

		region.id = id; // Region ID.
		region.name = name; // Region name.
		region.iconUrl = null; // Region icon URL.
		region.code = null; // Region code.
		region.locale = null; // Region locale.

		return region;
	}

	public int id; // Region ID.
	public String name; // Region name.
	public String iconUrl; // Region icon URL.
	public String code; // Region code.
	public Locale locale; // Region locale.

	Region() {
	}

	@Override
	public int compareTo(final Object o) {
		return ORDER_BY_NAME.compare(this, (Region) o);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Region && ((Region) o).id == id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(iconUrl);
		out.writeString(code);
		out.writeString(LocaleUtils.toString(locale));
	}

	@Override
	public String toString() {
		return name;
	}
}
