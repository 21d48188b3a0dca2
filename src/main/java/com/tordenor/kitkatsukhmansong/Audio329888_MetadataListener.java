/*
 * Forwards a stream metadata result for one item to Audio329888 and records the url of certain
 * failures.
 */
package com.tordenor.kitkatsukhmansong;

/**
 * Passes Shoutcast info for the item it was created with back to the activity.
 */
final class Audio329888_MetadataListener implements StreamMetadataTask.AudioPlayerListener
{

    Audio329888_MetadataListener(Audio329888 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        // showTrackInfo clears the loading fields at once and posts the dialog work to the
        // activity's handler.
        audio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only results -3 and -1 store the string in lastBadHtml. Other codes leave it as it was.
        if (code == -3 || code == -1)
            audio.lastBadHtml = url;
    }

    final Audio329888 audio;
    final AudioItem item;
}
