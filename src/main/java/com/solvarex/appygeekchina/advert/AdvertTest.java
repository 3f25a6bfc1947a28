/*
 * Backs an ad test mode by listing ad types, the network ids usable for each type and their
 * display names, all built once in the static block. A chosen test id per type is stored in the
 * "advert_test" preferences, keyed by the type as a decimal string. getTestAdverts turns a stored
 * id into a single Advert using that network's default parameters.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.IntArray;
import android.util.SparseArray;

import com.solvarex.appygeekchina.cms.Advert;

import java.util.ArrayList;

public final class AdvertTest {

	//	TYPES
	private static final SparseArray<String> TYPES = new SparseArray<String>();
	/**
	 * IDS maps each type to the network ids selectable for it; NAMES maps a network id to its
	 * display name.
	 */
	private static final SparseArray<int[]> IDS = new SparseArray<int[]>();
	private static final SparseArray<String> NAMES = new SparseArray<String>();
	static {
		TYPES.put(0, "Interstitial");
		TYPES.put(1, "Banner");
		TYPES.put(2, "Rectangle");
		TYPES.put(128, "Native ad");
		TYPES.put(512, "Bottom ad");
		TYPES.put(1024, "Video Inline");
		TYPES.put(2048, "Video Preroll");

		int[] adViewIds = AdvertView.getAvailableIds(false);
		int[] nativeAdIds = NativeAds.getAvailableIds();
		// Affiliation ids come back with the 0x200 bit cleared, so they share a number space with
		// advert ids and a later put below replaces an earlier name for the same number.
		int[] affiliationIds = AdvertView.getAvailableIds(true);
		int[] videoInlineIds = new int[] { 54 };
		int[] videoPrerollIds = new int[] { 55 };
		for(int id : adViewIds)
			NAMES.put(id, AdvertView.getName(id, false));
		for(int id : nativeAdIds)
			NAMES.put(id, NativeAds.getName(id));
		for(int id : affiliationIds)
			NAMES.put(id, AdvertView.getName(id, true));
		// Ids 54 and 55 are taken out of the bottom-ad list so they are offered only under the two
		// video types.
		for(int id : videoInlineIds)
			affiliationIds = IntArray.remove(affiliationIds, id);
		for(int id : videoPrerollIds)
			affiliationIds = IntArray.remove(affiliationIds, id);
		IDS.put(0, adViewIds);
		IDS.put(1, adViewIds);
		IDS.put(2, adViewIds);
		IDS.put(128, nativeAdIds);
		IDS.put(512, affiliationIds);
		IDS.put(1024, videoInlineIds);
		IDS.put(2048, videoPrerollIds);
	}

	public static int[] getAvailableTypes() {
		// SparseArray keeps its keys sorted, so the types come out in ascending order.
		int[] typeIds = new int[TYPES.size()];
		for(int i=0; i<typeIds.length; i++)
			typeIds[i] = TYPES.keyAt(i);
		return typeIds;
	}

	public static String getTypeName(int type) {
		return TYPES.get(type);
	}

	public static int[] getAvailableIds(int type) {
		return IDS.get(type);
	}
	
	public static String getName(int id) {
		return NAMES.get(id);
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		return Preferences.getSharedPreferences(context, "advert_test");
	}

	/**
	 * An id of 0 clears the choice by removing the key instead of storing 0.
	 */
	public static void setTestId(Context context, int type, int id) {
		if(id != 0)
			getSharedPreferences(context).edit().putInt("" + type, id).apply();
		else
			getSharedPreferences(context).edit().remove("" + type).apply();
	}

	public static int getTestId(Context context, int type) {
		return getSharedPreferences(context).getInt("" + type, 0);
	}
	
	/**
	 * True when any type has a test id, since cleared types leave no key behind.
	 */
	public static boolean hasTestIds(Context context) {
		return getSharedPreferences(context).getAll().size() > 0;
	}

	/**
	 * Returns an empty list when no test id is stored for the type. Native ads (128) take their
	 * params from NativeAds and every other type from AdvertView; params[0] and params[1] feed
	 * makeAdvert.
	 */
	public static ArrayList<Advert> getTestAdverts(Context context, String _type) {
		ArrayList<Advert> adverts = new ArrayList<Advert>();
		int type = Advert.getType(_type);
		int id = getTestId(context, type);
		if(id != 0) {
			String[] params;
			if(type != 128)
				params = AdvertView.getDefaultParams(context, id, type);
			else
				params = NativeAds.getDefaultParams(context, id);
			Advert advert = Advert.makeAdvert(id, _type, params[0], params[1]);
			adverts.add(advert);
		}
		return adverts;
	}
}
