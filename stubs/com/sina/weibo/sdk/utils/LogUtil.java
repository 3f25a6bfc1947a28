// Stand-in for the Weibo SDK's LogUtil: the SDK's own logging switch.
package com.sina.weibo.sdk.utils;

public class LogUtil {
	private static volatile boolean m_enabled;

	private LogUtil() {
	}

	public static void enableLog() {
		m_enabled = true;
	}
}
