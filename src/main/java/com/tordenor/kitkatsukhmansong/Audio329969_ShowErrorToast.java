/*
 * Runnable for a failed track info look-up; it opens no dialog 2 and leaves the activity's fields
 * as they were.
 */
package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio329969_ShowErrorToast implements Runnable {

	final Audio329969	audio;
	
	Audio329969_ShowErrorToast(Audio329969 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast reports that no track info could be got.
		audio.removeDialog(3);
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
