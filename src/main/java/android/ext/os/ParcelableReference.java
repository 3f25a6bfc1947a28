/*
 * Lets any in-memory object travel through a Parcel by writing only an integer id, which indexes a
 * static table of values. References are grouped by the Context that created them, and
 * clearContext drops all of that context's values at once. Because the table is static, an id
 * resolves only within the same process, and a parceled id whose value has been removed resolves
 * to null.
 */
package android.ext.os;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

public class ParcelableReference implements Parcelable {
	private static final HashMap<Context, ArrayList<ParcelableReference>> REFS = new HashMap<Context, ArrayList<ParcelableReference>>();
	private static int IDS = 0;
	private static SparseArray VALUES = new SparseArray();
	private int id;

	public ParcelableReference(Context context, Object value) {
		// Ids come from a counter that only grows, so a cleared id is not handed out again.
		id = IDS++;
		VALUES.put(id, value);
		ArrayList<ParcelableReference> refs = REFS.get(context);
		if(refs==null) {
			refs = new ArrayList<ParcelableReference>();
			REFS.put(context, refs);
		}
		refs.add(this);
	}

	private ParcelableReference(int id) {
		this.id = VALUES.indexOfKey(id)==-1?-1:id;
	}
	
	public Object get() {
		return id!=-1?VALUES.get(id):null;
	}
	
	public static void clearContext(Context context) {
		ArrayList<ParcelableReference> refs = REFS.remove(context);
		if(refs!=null) {
			for(ParcelableReference ref:refs)
				VALUES.remove(ref.id);
		}
	}

	public static final Parcelable.Creator<ParcelableReference> CREATOR = new Parcelable.Creator<ParcelableReference>() {
		@Override
		public ParcelableReference createFromParcel(Parcel in) {
			int id = in.readInt();
			return new ParcelableReference(id);
		}

		@Override
		public ParcelableReference[] newArray(int size) {
			return new ParcelableReference[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
	}
}
