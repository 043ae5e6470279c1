package com.caltanex.muzammilhasballah;

import android.content.Context;

/**
 * Picks the look of a screen by its name.
 */
public class ScreenStyles {

	/**
	 * Returns the logo drawable of the named screen ("logo_" + name), or 0 when it has none.
	 */
	public int forScreen(Context context, String screen) {
		// getIdentifier gives 0 for an unknown name, so such screens get no logo.
		return context.getResources().getIdentifier("logo_" + screen, "drawable", context.getPackageName());
	}
}
