/*
 * Runnable reporting a failed look-up to the user; it opens no info dialog.
 */
package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio329891_ShowErrorToast implements Runnable {

	final Audio329891 activity;
	
	Audio329891_ShowErrorToast(Audio329891 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dropped before the toast so no progress dialog stays behind it.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
