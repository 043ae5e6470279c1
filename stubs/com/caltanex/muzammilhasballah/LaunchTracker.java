package com.caltanex.muzammilhasballah;

import android.app.Activity;

/**
 * Stand-in for the outside analytics service that counts app launches. It is not part of this
 * app and does nothing.
 */
public class LaunchTracker {

	public static void onLaunch(Activity activity) {
	}
}
