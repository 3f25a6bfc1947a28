package com.solvarex.appygeekchina;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static fields from one test to the next (one class loader per SDK), while each test
 * gets a new application, new preferences and a new CMS replacement: this puts back the statics that a new process
 * would start with, so each test starts the app as Android does (session and config fetched from its own server).
 */
final class NewProcess {
	/**
	 * Each row holds a class name, a static field, and the value a new process starts with: null
	 * for references, -1 for the numeric ones.
	 */
	private static final Object[][] FIELDS = {
		{ "com.solvarex.appygeekchina.cms.API", "REGION_ID", null },
		{ "com.solvarex.appygeekchina.cms.API", "USER_ID", null },
		{ "com.solvarex.appygeekchina.cms.Cache", "m_helper", null },
		{ "com.solvarex.appygeekchina.accounts.AccountManager", "m_account", null },
		{ "com.solvarex.appygeekchina.accounts.CompletionManager", "m_congrats", -1 },
		{ "com.solvarex.appygeekchina.adapters.cards.CardSuggestedPeople", "m_account", null },
		{ "android.ext.net.NetworkUtils", "m_manager", null },
		{ "android.ext.net.NetworkUtils", "m_active", null },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_counters", -1 },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_mag", -1 },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_links", -1 },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_night", -1 },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_fontSize", -1 },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_flags", null },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_billing", null },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_favorites", null },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_savedNews", null },
		{ "com.solvarex.appygeekchina.BaseActivity", "m_filter", null },
		{ "com.solvarex.appygeekchina.social.ShareProvider", "CACHE", null },
		{ "com.solvarex.appygeekchina.social.ShareProvider", "KEY", null },
	};

	static void reset() {
		// Every class name starts with the empty prefix, so this resets every listed field.
		reset("");
	}

	/** Puts back the statics of the classes whose names start with the prefix. */
	static void reset(String prefix) {
		for (Object[] f : FIELDS) {
			// Matching is on the class name's prefix, so passing one full class name resets only
			// that class's fields.
			if (!((String) f[0]).startsWith(prefix)) {
				continue;
			}
			try {
				// Class.forName loads the class if needed. The fields may be private, hence
				// setAccessible.
				Field field = Class.forName((String) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				// A final array cannot be replaced, so its elements are cleared in place; any
				// other field is set to the row's value.
				if (field.getType().isArray() && f[2] == null && java.lang.reflect.Modifier.isFinal(field.getModifiers()))
					java.util.Arrays.fill((Object[]) field.get(null), null);
				else
					field.set(null, f[2]);
			}
			catch (ReflectiveOperationException e) {
				// A missing or renamed field fails the test at once instead of leaving an old
				// static in place.
				throw new IllegalStateException("NewProcess: " + f[0] + "." + f[1], e);
			}
		}
	}
}
