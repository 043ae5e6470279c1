package com.caltanex.muzammilhasballah;

/**
 * A Shoutcast server's status line (its 7.html page): current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, comma separated.
 */
class ShoutcastStatus {

	/**
	 * Shared instance: callers test for failure by identity with empty(), so every failed parse
	 * returns this one.
	 */
	private static final ShoutcastStatus EMPTY = new ShoutcastStatus(new int[6], "");

	private final int[] values;
	private final String songTitle;

	private ShoutcastStatus(int[] values, String songTitle) {
		this.values = values;
		this.songTitle = songTitle;
	}

	static ShoutcastStatus empty() {
		return EMPTY;
	}

	/**
	 * Reads the body of a 7.html page; returns empty() for anything else.
	 */
	static ShoutcastStatus parse(String html) {
		// The tags are matched in any letter case.
		int start = html.toLowerCase().indexOf("<body>");
		int end = html.toLowerCase().indexOf("</body>");
		if (start == -1 || end < start) {
			return EMPTY;
		}
		// The +6 skips "<body>". Limit 7 keeps commas in the title: "3,1,9,100,7,128,A, B" gives
		// the title "A, B".
		String[] parts = html.substring(start + 6, end).split(",", 7);
		// Fewer than seven fields means there is no title field.
		if (parts.length < 7) {
			return EMPTY;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// Any non-numeric field among the first six rejects the whole line.
				values[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		// The title is kept as sent, untrimmed.
		return new ShoutcastStatus(values, parts[6]);
	}

	int getCurrentListeners() { return values[0]; }
	int getServerStatus() { return values[1]; }
	int getPeakListeners() { return values[2]; }
	int getMaxListeners() { return values[3]; }
	int getUniqueListeners() { return values[4]; }
	int getBitrate() { return values[5]; }
	String getSongTitle() { return songTitle; }
}
