/*
 * A LinearLayout panel whose animation duration comes from its SlidingPanel styled attributes. It
 * also holds a fade animation loaded from resources and a listener object for animation callbacks.
 * SavedState carries one int through a Parcel so view state can be restored.
 */
package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int animationDuration = 300;
					
	private boolean open = false;
						
	private Animation fadeAnimation = null;

	/**
	 * The listener is constructed with this panel.
	 */
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	
	public SlidingPanel(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		
		TypedArray typedArray = context.
				obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
				
		// The duration defaults to 300 ms when the attribute is absent.
		animationDuration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		
		// Returns the attribute array to the system. It must come after the last read from it.
		typedArray.recycle();
				
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState
	{
		int value;

		/**
		 * The creator is what Android looks up to rebuild a SavedState from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator(); 
		
		SavedState(Parcel in)
		{
			super(in);
			// Read after the superclass state, the same order writeToParcel writes in, so the int
			// is taken from the right position.
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
	        super.writeToParcel(out, flags);
	        out.writeInt(value);
	    }
	}
}
