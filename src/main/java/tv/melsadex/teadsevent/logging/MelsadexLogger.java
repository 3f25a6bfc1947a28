/*
 * Static wrapper over Android's Log that drops messages below one shared minimum level and
 * prefixes every tag with a fixed marker.
 */
package tv.melsadex.teadsevent.logging;

import android.util.Log;

public class MelsadexLogger {

	public enum LogLevel {
		verbose(1), debug(2), info(3), warning(4), error(5), none(6);

		private int level;

		private LogLevel(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}
	}

	/**
	 * Defaults to error, so only error2 output passes; verbose2 and debug2 are suppressed because
	 * 5 is above 1 and 2.
	 */
	private static LogLevel minLevel = LogLevel.error;

	public static void verbose2(String tag, String content) {
		if (minLevel.getLevel() <= LogLevel.verbose.getLevel())
			Log.v(formatTag(tag), content);
	}

	public static void debug2(String extra, String content) {
		if (minLevel.getLevel() <= LogLevel.debug.getLevel()) {
			Log.d(formatTag(extra), content);
		}
	}

	public static void error2(String extra, String content) {
		if (minLevel.getLevel() <= LogLevel.error.getLevel()) {
			Log.e(formatTag(extra), content);
		}
	}

	private static String formatTag(String extra) {
		// A null tag still yields the bare prefix.
		return extra != null ? "melsadex#" + extra : "melsadex#";
	}

}
