/*
 * Static entry point owning one shared profile plus read, rate and share counters, tied to the
 * region they were loaded for. Every public call first runs loadProfile, which reloads profile and
 * counters from the region's file whenever the API region differs from REGION_ID, so switching
 * region swaps profiles and setting REGION_ID to -1 forces a reload. Reading, rating and sharing
 * bump a counter and save; train rebuilds the profile from a news list, and syncAccount can
 * replace it with one stored on an account.
 */
package com.solvarex.appygeekchina.tagnav;

import android.content.Context;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class TagNav {
	
	private static final Profile PROFILE = new Profile();
	
	private static int READ_COUNT   = 0;
	private static int RATE_COUNT   = 0;
	private static int SHARE_COUNT  = 0;
	
	
	/**
	 * Starts at -1 so the first loadProfile call reads the file, unless API.getRegionId() also
	 * returns -1.
	 */
	private static int REGION_ID = -1;
	
	
	public static boolean isEnabled(Context context) {
		return Preferences.getSharedPreferences(context).getBoolean("tagnav", true);
	}
	
	public static Profile getProfile(Context context) {
		loadProfile(context);
		return PROFILE;
	}
	
	
	public static int getNbRead(Context context) {
		loadProfile(context);
		return READ_COUNT;
	}
	

	public static int getNbRate(Context context) {
		loadProfile(context);
		return RATE_COUNT;
	}
	
	
	public static int getNbShare(Context context) {
		loadProfile(context);
		return SHARE_COUNT;
	}
	
	
	public static void clearProfile(Context context) {
		
		PROFILE.clear();
		
		READ_COUNT  = 0;
		RATE_COUNT  = 0;
		SHARE_COUNT = 0;	
		
		// Recording the current region before saving stops saveProfile's loadProfile from reading
		// the old file back over the cleared state.
		REGION_ID = API.getRegionId();
		
		saveProfile(context);
		
	}
	
	
	public static void loadProfile(Context context) {

		if (API.getRegionId() != REGION_ID) {
			
			int [] pRead  = new int [1];
			int [] pRate  = new int [1];
			int [] pShare = new int [1];
			
			PROFILE.clear();
			PROFILE.load(context, pRead, pRate, pShare);
			
			READ_COUNT   = pRead [0];
			RATE_COUNT   = pRate [0];
			SHARE_COUNT  = pShare [0];
			
			REGION_ID = API.getRegionId();
		}
		
	}
	
	
	public static void saveProfile(Context context) {
		loadProfile(context);
		PROFILE.save(context, READ_COUNT, RATE_COUNT, SHARE_COUNT);
	}
	
	
	/**
	 * Only profilable news trains the profile and gets a score, but every call counts as a read.
	 */
	public static void read(Context context, News news) {
		
		loadProfile(context);
		
		if (news.isProfilable()) {
			PROFILE.learn(news);
			news.score = PROFILE.getScore(news);
		}
		
		READ_COUNT++;
		
		saveProfile(context);
		
	}
	
	
	
	public static void rate(Context context, News news) {
		
		loadProfile(context);
		
		RATE_COUNT++;
		
		saveProfile(context);
		
	}
	
	
	public static void share(Context context, News news) {
		
		loadProfile(context);
		
		SHARE_COUNT++;
		
		saveProfile(context);
		
	}
	
	
	public static long train(Context context, ArrayList<News> flow) {
		
		clearProfile(context);
		
		long startTime = System.currentTimeMillis();
		
		// Learns from the last element of flow first; each item counts as a read, so isTrained
		// holds once 50 or more items are fed in.
		for (int i=flow.size()-1; i>=0; i--) {
			
			News news = flow.get(i);
			
			PROFILE.learn(news);
			
			READ_COUNT++;
			
		}
		
		long endTime = System.currentTimeMillis();
		
		saveProfile(context);
		
		return (endTime-startTime);
	}
	
	
	public static boolean isTrained(Context context) {
		return (getNbRead(context) >= 50);
	}
	
	
	public static double getScore(Context context, News news) {
		
		loadProfile(context);
		
		return (!news.isProfilable() ? 0 : PROFILE.getScore(news));
	}
	
	
	public static String dump(Context context) throws Exception {
		
		loadProfile(context);
		
		StringBuffer buf = new StringBuffer();
		
		// Holding the profile's lock keeps categories stable while words are gathered and named;
		// all words become a tag list, skipping ones already present, for a single name lookup.
		synchronized (PROFILE) {
			
			buf.append(PROFILE.getCategories().size() + " categories\n\n");
			
			Vector v = new Vector();
			
			for (Category c : PROFILE.getCategories()) {
				for (Word w : c.std.words) {
					v.words.add(w);
				}
				for (Word w : c.ltd.words) {
					v.words.add(w);
				}
			}
			
			ArrayList<Tag> tags = new ArrayList<Tag>();
			
			for (Word word : v.words) {
				Tag tag = Tag.makeTag(null, word.id, "", 0, null);
				if (!tags.contains(tag)) {
					tags.add(tag);
				}
			}
			
			API.getTagNames(context, tags);
			
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			
			for (Tag tag : tags) {
				map.put(tag.id, tag.name);
			}
			
			for (Word w : v.words) {
				w.name = map.get(w.id);
			}
			
			for (Category c : PROFILE.getCategories()) {
				buf.append(c + "\n\n");
			}
			
		}
		
		return buf.toString();
	}
	
	
	public static void syncAccount(Context context, Account account, boolean forceUpdate) {
		
		loadProfile(context);
		
		// What is the profile with the highest read count?
		if ((account.profileData != null) && ((account.nbRead > READ_COUNT) || forceUpdate)) {
			
			// The account's stored profile replaces the local one only when it has more reads or
			// forceUpdate is set, and the read count then comes from that data.
			int [] pRead  = new int [1];
			int [] pRate  = new int [1];
			int [] pShare = new int [1];
			
			try {
				
				ByteArrayInputStream in = new ByteArrayInputStream(account.profileData);
				
				try {
					Database.load(in, PROFILE, pRead, pRate, pShare);
				}
				finally {
					in.close();
				}
				
			} catch (Exception e) {
	        	Log.e("Could not load profile", e);
	        	// A bad account profile may have cleared the categories, so resetting REGION_ID
	        	// makes loadProfile reload the local file.
	        	REGION_ID = -1;
	        	loadProfile(context);
	        	return;
	        }
			
			READ_COUNT = pRead [0];
			
			if (READ_COUNT != account.nbRead) {
				Log.w("Read count mismatch!");
			}
			
		}
		
		// Rate and share counts are taken from the account even when its profile is not loaded.
		RATE_COUNT  = account.nbRate;
		SHARE_COUNT = account.nbShare;
		
		saveProfile(context);
		
	}
	
	
}
