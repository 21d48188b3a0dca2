package com.tordenor.kitkatsukhmansong;

/**
 * Binds a track's metadata info to the custom metadata dialog UI.
 */
final class Audio329915_MetadataListener implements StreamMetadataTask.AudioPlayerListener
{
	Audio329915_MetadataListener (Audio329915 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	private final Audio329915 activity;
	private final AudioItem item;

	// #=============================================================================================

	@Override
	public final void onError (String url, int code)
	{
		// for codes -3 and -1, remember the url whose status page was unusable
		if ((code == -3) || (code == -1))
		{
			// Only these two codes store the url; other codes leave lastBadHtml unchanged.
			activity.lastBadHtml = url;
		}
	}

	/**
	 * Uses the item given at construction, not the one current when the reply arrives.
	 */
	@Override
	public final void onShoutcastInfo (ShoutcastInfo info)
	{
		// update the metadata dialog using shoutcast info returned from the listener
		activity.showTrackInfo (item, info);
	}

}
