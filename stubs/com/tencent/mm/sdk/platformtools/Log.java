// Stand-in for the WeChat SDK's Log: the SDK's own log level.
package com.tencent.mm.sdk.platformtools;

public class Log {
	private static volatile int m_level;

	private Log() {
	}

	public static void setLevel(int level, boolean jni) {
		m_level = level;
	}
}
