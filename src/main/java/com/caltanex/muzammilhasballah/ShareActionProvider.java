package com.caltanex.muzammilhasballah;

import android.content.Context;
import android.content.Intent;

/**
 * The menus' share provider, under the short names the screens call.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
