/*
 * Copies a Parcelable by writing it into a Parcel and reading it back.
 */
package android.ext.os;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableUtils {
	
	public static Object clone(Parcelable obj) {
		Parcel p = Parcel.obtain();
		try {
			p.writeValue(obj);
			// Rewinding is needed because reading starts at the current position, which sits after
			// the written data.
			p.setDataPosition(0);
			return p.readValue(obj.getClass().getClassLoader());
		} finally {
			p.recycle();
		}
	}

}
