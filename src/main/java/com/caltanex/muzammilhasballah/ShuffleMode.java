/*
 * Plays tracks in list order or in shuffled order.
 */
package com.caltanex.muzammilhasballah;

public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
