/*
 * Runnable for a failed look-up, reporting unable_to_get_track_info instead of opening dialog 2.
 */
package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

final class Audio329888_ShowErrorToast
    implements Runnable
{

    Audio329888_ShowErrorToast(Audio329888 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Removal discards dialog 3, so a later showDialog(3) builds it anew.
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio329888 audio;
}
