package com.caltanex.muzammilhasballah;

/** The stage of a background job (reading or expanding a playlist). */
public enum JobState {
	/**
	 * A job goes from PENDING to RUNNING and ends in DONE, CANCELLED or ERROR.
	 */
	PENDING, RUNNING, DONE, CANCELLED, ERROR
}
