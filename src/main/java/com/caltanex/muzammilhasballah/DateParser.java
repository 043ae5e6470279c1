package com.caltanex.muzammilhasballah;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of podcast feeds: RFC 822 (with or without the day name and the seconds) and
 * ISO "yyyy-MM-dd".
 */
public class DateParser {

	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm Z",
		"yyyy-MM-dd"
	};

	/**
	 * Returns null when no pattern fits.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		// Order matters: patterns with seconds come first. parse(String) ignores trailing text, so
		// "yyyy-MM-dd" also accepts the date part of an ISO timestamp.
		for (String pattern : PATTERNS) {
			// A new instance each time because SimpleDateFormat is not thread-safe. Locale.US
			// keeps English day and month names parsing on any device locale.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict mode rejects out-of-range fields instead of rolling them over.
			format.setLenient(false);
			try {
				return format.parse(trimmed);
			} catch (ParseException e) {
			}
		}
		return null;
	}
}
