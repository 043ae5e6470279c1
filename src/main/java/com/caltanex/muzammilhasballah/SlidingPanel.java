package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int animationDuration = 300;
					
	private boolean open = false;
						
	private Animation fadeAnimation = null;

	/**
	 * Passes this panel to the listener so it can react when the animation ends.
	 */
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	
	public SlidingPanel(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		
		TypedArray typedArray = context.
				obtainStyledAttributes(attributeSet, StyleableResources.SlidingPanel, 0, 0);
				
		// Index 0 is the first attribute of the styleable array; it defaults to 300 ms when the
		// attribute is absent.
		animationDuration = typedArray.getInt(0, 300);
		
		// The TypedArray must be recycled once its values have been read.
		typedArray.recycle();
				
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
		String message = "SlidingPanel construct isOpen: " + open;
	}
}
