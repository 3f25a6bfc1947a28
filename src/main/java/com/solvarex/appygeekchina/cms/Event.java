/*
 * Holds an event tied to a tag, with its name, media, icon and header URLs and its sections, and
 * passes it between components as a Parcelable.
 */
package com.solvarex.appygeekchina.cms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Event implements android.os.Parcelable {

	Event() { }
	
	@Override
	public boolean equals(Object obj) {
		// Only tagId is compared, so events with the same tagId are equal even if their other
		// fields differ.
		return obj instanceof Event && ((Event) obj).tagId == tagId;
	}
	
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			// Fields are read in writeToParcel's order. sections is created here because readList
			// fills an existing list.
			Event e = new Event();
			e.tagId = in.readInt();
			e.name = in.readString();
			e.mediaUrl = in.readString();
			e.iconUrl = in.readString();
			e.headerUrl = in.readString();
			e.headerInverseUrl = in.readString();
			e.sections = new ArrayList<Section>();
            in.readList(e.sections, getClass().getClassLoader());
			return e;
		}
	
		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(tagId);
		out.writeString(name);
		out.writeString(mediaUrl);
		out.writeString(iconUrl);
		out.writeString(headerUrl);
		out.writeString(headerInverseUrl);
		out.writeList(sections);
	}

	public int tagId;
	public String name;
	public String mediaUrl;
	public String iconUrl;
	public String headerUrl;
	public String headerInverseUrl;
	public ArrayList<Section> sections;
	
	@Override
	public String toString() {
		return name;
	}

}
