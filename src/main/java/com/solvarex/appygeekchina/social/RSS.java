/*
 * Static checks on the "rss" setting and on integer ids. A tag id has 01 as its top two bits, a
 * news id is negative, and 666 marks a provider.
 */
package com.solvarex.appygeekchina.social;

import android.content.Context;

import com.solvarex.appygeekchina.cms.API;

final public class RSS
{
	/*
	 * RSSの状態を呼び出すためのクラスです。
	 */
	public static boolean isEnabled(Context context)
	{
		return API.getInt("rss") != 0;
	}

	public static boolean isTag(int id)
	{
		// RSSタグは上位2ビットが01のID
		return (id & 0xC0000000) == 0x40000000;
	}

	public static boolean isNews(int id)
	{
		return id < 0;
	}

	public static boolean isProvider(int id)
	{
		return id == 666;
	}
}
