package com.caltanex.muzammilhasballah;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad and analytics service that the screens report their lifecycle to.
 * It is not part of this app: every hook does nothing, except startActivity, which runs the
 * launcher it is given so the screen still opens.
 */
public class ActivityTracker {

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	public static void attach(Activity activity, LinearLayout layout) {
	}

	public static void reset() {
	}

	public static void startActivity(Activity activity, Runnable launcher) {
		launcher.run();
	}
}
