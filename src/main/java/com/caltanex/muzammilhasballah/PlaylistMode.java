/*
 * Manual or automatic playlist mode, saved by constant name in playlist files.
 */
package com.caltanex.muzammilhasballah;

public enum PlaylistMode {
	MANUAL, AUTOMATIC
}
