package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio329888$19
    implements Runnable
{

    Audio329888$19(Audio329888 audio329888)
    {
        audio = audio329888;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the info dialog. Duration 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio329888 audio;
}
