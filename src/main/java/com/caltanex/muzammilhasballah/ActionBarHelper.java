package com.caltanex.muzammilhasballah;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the screens. The app has one theme, that of the episode list; its
 * index is 0 and every screen that names the list shares it.
 */
public class ActionBarHelper {

	/**
	 * The position in this array is the theme index, and names are matched in full.
	 */
	private static final String[] THEMED_SCREENS = { "com.caltanex.muzammilhasballah.Podcast20719" };

	public static int getThemeId(Context context) {
		// Uses the runtime class, so a subclass of a themed screen gets -1.
		return findIndex(context, context.getClass().getName());
	}

	/**
	 * Returns the theme index of the screen with the given class name, or -1 for a screen without
	 * a theme.
	 */
	public static int findIndex(Context context, String className) {
		for (int i = 0; i < THEMED_SCREENS.length; i++) {
			if (THEMED_SCREENS[i].equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Enables the home button as "up" when homeEnabled is set, and shows the logo when one is given
	 * (0 for none).
	 */
	public static void configure(ActionBar actionBar, boolean homeEnabled, int logoId) {
		actionBar.setHomeButtonEnabled(homeEnabled);
		actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
		// The logo is set only for a non-zero id, but the use-logo flag is always written, so
		// passing 0 turns off a logo shown before.
		if (logoId != 0) {
			actionBar.setLogo(logoId);
		}
		actionBar.setDisplayUseLogoEnabled(logoId != 0);
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		// A screen without a theme (-1) keeps the title it already has.
		if (themeId >= 0) {
			setTitle(actionBar, getAppTitle(activity, themeId));
		}
		updateTheme(actionBar, themeId);
	}

	public static void updateTheme(ActionBar actionBar, int themeId) {
		if (actionBar != null && themeId >= 0) {
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * themeId is not read: every theme gets the app name.
	 */
	public static String getAppTitle(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Adds the items every screen has (the info item opens dialog 0).
	 */
	public static void addCommonMenuItems(MenuInflater inflater, Menu menu, boolean infoEnabled) {
		inflater.inflate(R.menu.common_options_menu, menu);
		if (!infoEnabled) {
			menu.removeItem(R.id.info);
		}
	}

	/**
	 * Handles the common items and the home button, which goes back to the episode list.
	 */
	@SuppressWarnings("deprecation")
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.info) {
			activity.showDialog(0);
			return true;
		} else if (itemId == android.R.id.home) {
			Intent intent = new Intent(activity, Podcast20719.class);
			// CLEAR_TOP goes back to an episode list already in the task and closes the screens
			// above it, instead of stacking a new list. finish() then removes this screen as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
			return true;
		}
		return false;
	}
}
