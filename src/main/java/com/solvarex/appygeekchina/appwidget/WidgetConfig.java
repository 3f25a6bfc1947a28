/*
 * Stores per-widget settings in the "widget" shared preferences, tagging each key with the widget
 * id as "name#id", so "xcells" for widget 12 is saved as "xcells#12". A tag is split across three
 * keys and rebuilt through Tag.makeTag, and clear drops every key ending in "#id". All methods
 * lock on the class and write with apply.
 */
package com.solvarex.appygeekchina.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.appygeekchina.cms.Tag;

public final class WidgetConfig {
	
	static private String getKey(String name, int appWidgetId) {
		return name + '#' + appWidgetId;
	}
	
	/**
	 * The leading '#' keeps widget 2 from matching keys of widget 12, since "xcells#12" does not
	 * end with "#2".
	 */
	static private boolean isKey(String key, int appWidgetId) {
		return key.endsWith('#' + String.valueOf(appWidgetId));
	}
	
	static public synchronized void putInt(Context context, int appWidgetId, String name, int value) {
		@SuppressWarnings("deprecation") SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getKey(name, appWidgetId), value);
		editor.apply();
	}
	
	static public synchronized int getInt(Context context, int appWidgetId, String name, int defValue) {
		@SuppressWarnings("deprecation") SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");
		return prefs.getInt(getKey(name, appWidgetId), defValue);
	}
	
	static public synchronized void setTag(Context context, int appWidgetId, Tag tag) {
		@SuppressWarnings("deprecation") SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt   (getKey("tagId"   , appWidgetId), tag.id);
		editor.putString(getKey("tagName" , appWidgetId), tag.name);
		editor.putInt   (getKey("regionId", appWidgetId), tag.regionId);
		editor.apply();
	}
	
	static public synchronized Tag getTag(Context context, int appWidgetId) {
		@SuppressWarnings("deprecation") SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");
		// With nothing stored, the tag is built from id -1005, an empty name and region 0.
		int    id       = prefs.getInt   (getKey("tagId"   , appWidgetId), -1005);
		String name     = prefs.getString(getKey("tagName" , appWidgetId), "");
		int    regionId = prefs.getInt   (getKey("regionId", appWidgetId), 0);
		return Tag.makeTag(context, id, name, regionId, null);
	}
	
	static public synchronized void clear(Context context, int appWidgetId) {
		@SuppressWarnings("deprecation") SharedPreferences prefs = Preferences.getSharedPreferences(context, "widget");
		SharedPreferences.Editor editor = prefs.edit();
		// Removals are only queued in the editor and take effect after the loop, when apply runs.
		for (String key : prefs.getAll().keySet())
			if (isKey(key, appWidgetId))
				editor.remove(key);
		editor.apply();
	}
	
}
