/*
 * Small string helpers for logging: String.format with a null Locale, so no localization is
 * applied, and a null-or-empty check.
 */
package com.misavo.ssp.internal.logging.utils;

import android.text.TextUtils;

import java.util.Locale;

public class LogStringUtils {
	
	public static String format(String format, Object...args)
	{
		return String.format((Locale)null, format, args);
	}
	
	public static boolean isEmpty(String str)
	{
		return TextUtils.isEmpty(str);
	}
}
