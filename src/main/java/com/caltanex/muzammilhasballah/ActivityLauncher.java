/*
 * Wraps one startActivity call in a Runnable: the activity and intent are fixed when it is built,
 * and the activity starts only when run() is called.
 */
package com.caltanex.muzammilhasballah;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void run() {
		activity.startActivity(intent);
	}
}
