/*
 * Holds a section's tag id, name and url and carries them through an Android Parcel in the fixed
 * order int, string, string, which createFromParcel reads back in that same order. Two sections
 * are equal when their tagId matches, whatever their name or url, and toString shows only the
 * name.
 */
package com.solvarex.appygeekchina.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Section implements Parcelable {

	public int tagId;
	public String name, url;
	
	Section() {
	}
	
	public boolean equals(Object object) {
		return object instanceof Section && ((Section) object).tagId == tagId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(tagId);
		out.writeString(name);
		out.writeString(url);
	}

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        
		@Override
        public Section createFromParcel(Parcel in) {
            Section section = new Section();
            section.tagId = in.readInt();
            section.name = in.readString();
            section.url = in.readString();
            return section;
        }
        
		@Override
        public Section[] newArray(int size) {
        	return new Section[size];
        }
    };
	
	@Override
	public String toString() {
		return name;
	}

}
