/*
 * Holds one advert record (id, type name, tag id, two info strings and a provider id) that can
 * travel through a Parcel. getType maps a type name to a numeric code.
 */
package com.solvarex.appygeekchina.cms;

import android.os.Parcel;
import android.os.Parcelable;

public class Advert implements Parcelable {
	
	Advert() {
		
	}
	
	public static int getType(String type) {
		// Names match ignoring case. Full, LauncherInterstitial, FlowInterstitial and
		// VideoInterstitial all give 0, and any unlisted name gives -1.
		if (type.equalsIgnoreCase("Full") || type.equalsIgnoreCase("LauncherInterstitial") || type.equalsIgnoreCase("FlowInterstitial"))
			return 0;
		else if (type.equalsIgnoreCase("Bottom")) 
			return 1;
		else if (type.equalsIgnoreCase("NativeAd")) 
			return 128;
		else if (type.equalsIgnoreCase("Mrect"))
			return 2;
		else if (type.equalsIgnoreCase("Bottom"))
			return 1;
		else if (type.equalsIgnoreCase("Inline"))
			return 1024;
        else if (type.equalsIgnoreCase("Search"))
            return 256;
        else if (type.equalsIgnoreCase("HTMLInjection"))
            return 512;
        else if (type.equalsIgnoreCase("VideoInterstitial"))
            return 0;
        else if (type.equalsIgnoreCase("Preroll"))
           return 2048;
		return -1;
	}
	
	public static Advert makeAdvert(int id, String type, String info1, String info2) {
		Advert a = new Advert();
		a.id = id;
		a.type = type;
		a.tagId = 0;
		a.info1 = info1;
		a.info2 = info2;
		a.provId = 0;
		return a;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is identity, so two adverts with identical fields are unequal unless they are
		// the same object.
		return o instanceof Advert && ((Advert) o) == this;
	}
	
	public static final Parcelable.Creator<Advert> CREATOR = new Parcelable.Creator<Advert>() {
		@Override
		public Advert createFromParcel(Parcel in) {
			// Fields are read in writeToParcel's order.
			Advert a = new Advert();
			a.id = in.readInt();
			a.type = in.readString();
			a.tagId = in.readInt();
			a.info1 = in.readString();
			a.info2 = in.readString();
			a.provId = in.readInt();
			return a;
		}
		
		@Override
		public Advert[] newArray(int size) {
			return new Advert[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(type);
		out.writeInt(tagId);
		out.writeString(info1);
		out.writeString(info2);
		out.writeInt(provId);
	}

	public int id;
	public String type;
	public int tagId;
	public String info1;
	public String info2;
	public int provId;

	@Override
	public String toString() {
		return info1 + "/" + info2;
	}
}
