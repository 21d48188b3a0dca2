/*
 * A Runnable for Audio330052 that closes its dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio330052_ShowErrorToast implements Runnable {
	final Audio330052 activity;

	Audio330052_ShowErrorToast(Audio330052 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Stop the progress dialog:
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
