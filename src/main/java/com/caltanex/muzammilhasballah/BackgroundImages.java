/*
 * Sets the app's background drawable on the image view it is given.
 */
package com.caltanex.muzammilhasballah;

import android.content.res.Resources;
import android.widget.ImageView;

public class BackgroundImages {

	/**
	 * Covers the theme-less getDrawable call, which newer APIs deprecate.
	 */
	@SuppressWarnings("deprecation")
	public static void load(ImageView imageView, Resources resources) {
		imageView.setImageDrawable(resources.getDrawable(R.drawable.background));
	}
}
