package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio330052$19 implements Runnable {
	final Audio330052 this$0;

	Audio330052$19(Audio330052 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Stop the progress dialog:
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
