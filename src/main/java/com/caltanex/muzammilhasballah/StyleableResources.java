package com.caltanex.muzammilhasballah;

public class StyleableResources {

	public static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
