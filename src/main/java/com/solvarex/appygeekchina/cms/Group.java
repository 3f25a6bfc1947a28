/*
 * Groups several items into one entry of type 2 with an id, a list position and an index, passed
 * as a Parcelable. Equality compares only id.
 */
package com.solvarex.appygeekchina.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Group extends FixedItem implements android.os.Parcelable {

	public int id;
	public ArrayList<Item> items = new ArrayList<Item>();
	public int index;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getType() {
		return 2;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Group && ((Group) obj).id == id;
	}
	
	public static final int[] DEFAULT_POSITIONS = { 2, 12, 0, 0 };
	
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

		@Override
		public Group createFromParcel(Parcel source) {
			// Fields are read in writeToParcel's order, and items is filled into the list the
			// field initializer created.
			Group g = new Group();
			g.id = source.readInt();
			g.position = source.readInt();
			source.readList(g.items, getClass().getClassLoader());
			g.index = source.readInt();
			return g;
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
		
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(position);
		dest.writeList(items);
		dest.writeInt(index);
	}
	
	@Override
	public String toString() {
		return items.toString();
	}

}
