/*
 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService after setRingtone starts
 * it; the list screen registers it in onStart and unregisters it in onStop, and onReceive only
 * checks the action and changes no state.
 */
package com.caltanex.muzammilhasballah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast20719_SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast20719 activity;
	
	public Podcast20719_SetRingtoneReceiver(Podcast20719 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(!"com.caltanex.muzammilhasballah.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.caltanex.muzammilhasballah.SetRingtoneService.ERROR".equals(action);
		}
	}
}
