/*
 * Gives each install a randomly drawn test group index once, stored under the key "type" in the
 * "test" preferences, and returns that stored value on later calls. getType loads the value, and
 * on first use draws one with computeType and saves it; setType overwrites it. Integer.MAX_VALUE
 * marks "nothing stored yet", while a drawn -1 means no group and is stored like any other result.
 */
package com.solvarex.appygeekchina.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import java.util.Random;

public final class Test {
	
	/**
	 * Weights per group index in NAMES order, read cumulatively against a draw of 0 to 99.
	 */
	private static final int[] PERCENTS = new int[] { 0,0,0,0,50 };
	
	private static final String[] NAMES = new String[] {
		"Onboarding without topics selection",
		"10 sessions with no ads",
		"Onboarding with topics selection",
		"No ads",
		"No onboarding"
	};

	public synchronized static void setType(Context context,int type) {
		saveType(context,type);
	}
	
	public synchronized static int getType(Context context) {
		int type = loadType(context);
		// Only the missing-value default triggers a draw, so a stored -1 is never redrawn.
		if (type==Integer.MAX_VALUE) {
			type = computeType();
			saveType(context,type);
		}
		return type;
	}
	
	public static String getName(int type) {
		return type==-1||type==Integer.MAX_VALUE?"None":NAMES[type];
	}

	private static int computeType() {
		int type = -1;
		// With the weights above, a draw of 0 to 49 first passes the running sum of 50 at index 4,
		// and 50 to 99 never does, leaving -1.
		int rnd = new Random().nextInt(100), sum = 0;
		for (int i=0;i<PERCENTS.length;i++) {
			sum += PERCENTS[i];
			if (rnd<sum) {
				type = i;
				break;
			}
		}
		return type;
	}

	private static void saveType(Context context,int type) {
		SharedPreferences prefs = Preferences.getSharedPreferences(context,"test");
		prefs.edit().putInt("type",type).apply();
	}
	
	private static int loadType(Context context) {
		SharedPreferences prefs = Preferences.getSharedPreferences(context,"test");
		return prefs.getInt("type",Integer.MAX_VALUE);
	}

}
