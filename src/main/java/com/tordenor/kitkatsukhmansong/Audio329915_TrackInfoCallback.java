package com.tordenor.kitkatsukhmansong;

/**
 * Assigns track info from the track info lookup.
 */
final class Audio329915_TrackInfoCallback implements TrackInfoCallback
{
	Audio329915_TrackInfoCallback (Audio329915 newcapsule, AudioItem newitem)
	{
		encapsulation = newcapsule;
		item = newitem;
	}

	private final Audio329915 encapsulation;
	private final AudioItem item;

	// #=============================================================================================

	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		// hide the "getting metadata" dialog
		encapsulation.removeDialog (3);
		// Both calls are made so the loading indicator is gone whichever way it was shown.
		encapsulation.dismissLoadingDialog ();

		// intialize track info with non-null values
		encapsulation.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year instead of
		// nulls.
		if (info != null)
		{
			// assign metadata from the returned track info
			encapsulation.trackInfoArtist = info.artist;
			encapsulation.trackInfoAlbum = info.album;
			encapsulation.trackInfoYear = info.year;
		}
		else
		{
			// assign track info defaults
			encapsulation.trackInfoArtist = "";
			encapsulation.trackInfoAlbum = "";
			encapsulation.trackInfoYear = "";
		}

		// audio items always have empty tag
		encapsulation.trackInfoShoutcast = "";

		// default to item info
		encapsulation.trackInfoDescription = item.description;

		// update track info dialog and show it
		encapsulation.applyTrackInfoFields ();
		encapsulation.showingTrackInfo = true;
		// The cache is reset after the new fields are applied and before the dialog shows.
		encapsulation.resetTrackInfoCache ();
		encapsulation.showDialog (2);
	}

}
