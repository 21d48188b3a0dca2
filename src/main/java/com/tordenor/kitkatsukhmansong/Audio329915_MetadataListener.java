package com.tordenor.kitkatsukhmansong;

/**
 * Binds a track's metadata info to the custom metadata dialog UI.
 */
final class Audio329915_MetadataListener implements StreamMetadataTask.AudioPlayerListener
{
	Audio329915_MetadataListener (Audio329915 newcapsule, AudioItem newitem)
	{
		encapsulation = newcapsule;
		item = newitem;
	}

	private final Audio329915 encapsulation;
	private final AudioItem item;

	// #=============================================================================================

	@Override
	public final void onError (String htmldoc, int httpResponseCode)
	{
		// for codes -3 and -1, remember the url whose status page was unusable
		if ((httpResponseCode == -3) || (httpResponseCode == -1))
		{
			// Only these two codes store the url; other codes leave lastBadHtml unchanged.
			encapsulation.lastBadHtml = htmldoc;
		}
	}

	/**
	 * Uses the item given at construction, not the one current when the reply arrives.
	 */
	@Override
	public final void onShoutcastInfo (ShoutcastInfo info)
	{
		// update the metadata dialog using shoutcast info returned from the listener
		encapsulation.showTrackInfo (item, info);
	}

}
