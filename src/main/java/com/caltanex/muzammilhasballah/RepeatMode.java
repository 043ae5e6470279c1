/*
 * Repeats nothing, the current track or every track of the playlist.
 */
package com.caltanex.muzammilhasballah;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
