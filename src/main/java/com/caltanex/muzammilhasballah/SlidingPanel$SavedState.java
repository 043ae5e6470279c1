package com.caltanex.muzammilhasballah;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState
{
	int value;

	public static final Parcelable.Creator CREATOR = new SavedStateCreator(); 
	
	private SlidingPanel$SavedState(Parcel in)
	{
		super(in);
		// Must read the fields in the same order that writeToParcel writes them.
		value = in.readInt();
	}

	SlidingPanel$SavedState(Parcel in, byte marker)
	{
		this(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
        super.writeToParcel(out, flags);
        out.writeInt(value);
    }
}
