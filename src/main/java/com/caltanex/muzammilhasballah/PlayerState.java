/*
 * Player states; a new Playlist starts in Stopped.
 */
package com.caltanex.muzammilhasballah;

public enum PlayerState {
	Idle, Preparing, Playing, Paused, Stopped
}
