package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio329949$19 implements Runnable {
    final Audio329949 this$0;

    Audio329949$19(Audio329949 audio329949) {
        this$0 = audio329949;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
