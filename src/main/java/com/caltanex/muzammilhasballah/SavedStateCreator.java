/*
 * Parcelable creator that rebuilds SlidingPanel.SavedState from a parcel and makes arrays of the
 * requested size.
 */
package com.caltanex.muzammilhasballah;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

	@Override
	public SlidingPanel.SavedState createFromParcel(Parcel in) {
		return new SlidingPanel.SavedState(in);
	}

	@Override
	public SlidingPanel.SavedState[] newArray(int size) {
		return new SlidingPanel.SavedState[size];
	}
}
