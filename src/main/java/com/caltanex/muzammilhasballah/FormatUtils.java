package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public class FormatUtils {

	/**
	 * "m:ss" below an hour, "h:mm:ss" from an hour on.
	 */
	public static String formatSeconds(int seconds) {
		// 3725 seconds gives "1:02:05" and 125 gives "2:05"; minutes are padded only when hours
		// are shown.
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	public static String formatMillis(int millis) {
		// Integer division drops the remainder, so 1999 ms shows as "0:01".
		return formatSeconds(millis / 1000);
	}

	/**
	 * Fills a format with two placeholders with the progress and total sizes, e.g. "1.2 MB".
	 */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, progressBytes), Formatter.formatFileSize(context, totalBytes));
	}

	public static String formatSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Counts in KiB so that progress and total of one download share a unit that fits an int.
	 */
	public static int toProgressValue(long bytes) {
		// Integer division rounds down, so 5,000,000 bytes gives 4882.
		return (int) (bytes / 1024);
	}
}
