package com.caltanex.muzammilhasballah;

/** Why the playlist moves on: a user step, or a track that ended by itself. */
public enum AdvanceTrigger {
	/**
	 * AudioService passes COMPLETION from onCompletion and MANUAL from skip.
	 */
	MANUAL, COMPLETION
}
