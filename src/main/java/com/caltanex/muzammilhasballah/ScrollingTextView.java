/*
 * A TextView that reports itself as always focused, so a marquee keeps scrolling even when another
 * view holds focus. Focus and window-focus losses are not passed on to TextView, which leaves the
 * marquee running.
 */
package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// Always report focus so the marquee keeps scrolling
	@Override
	public boolean isFocused()
	{
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		if (focused)	
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Only window focus gains reach TextView.
		if (hasFocus)
		{
	        super.onWindowFocusChanged(hasFocus);
		}
	}
}
