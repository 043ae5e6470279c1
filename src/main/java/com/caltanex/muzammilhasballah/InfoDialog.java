/*
 * Builds the about dialog, titled with the app name, for an activity to show.
 */
package com.caltanex.muzammilhasballah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The about dialog (dialog id 0 of both screens).
 */
public class InfoDialog {

	public static Dialog create(Activity activity) {
		// A null listener on the OK button just dismisses the dialog.
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.about_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
