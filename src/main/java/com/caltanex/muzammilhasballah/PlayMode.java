package com.caltanex.muzammilhasballah;

/** How a remote track is played; the default play mode preference holds one of these names. */
public enum PlayMode {
	/**
	 * Renaming a constant stops stored preference names from matching.
	 */
	STREAM, DOWNLOAD
}
