package com.tordenor.kitkatsukhmansong;

/**
 * Passes Shoutcast info for the item it was created with back to the activity.
 */
final class Audio329888$16 implements StreamMetadataTask.AudioPlayerListener
{

    Audio329888$16(Audio329888 audio329888, AudioItem audioitem)
    {
        audio = audio329888;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        Audio329888.access$3100(audio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only results -3 and -1 store the string in lastBadHtml. Other codes leave it as it was.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio329888 audio;
    final AudioItem item;
}
