package com.tordenor.kitkatsukhmansong;

/**
 * Assigns track info from the track info lookup.
 */
final class Audio329915_TrackInfoCallback implements TrackInfoCallback
{
	Audio329915_TrackInfoCallback (Audio329915 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	private final Audio329915 activity;
	private final AudioItem item;

	// #=============================================================================================

	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		// hide the "getting metadata" dialog
		activity.removeDialog (3);
		// Both calls are made so the loading indicator is gone whichever way it was shown.
		activity.dismissLoadingDialog ();

		// intialize track info with non-null values
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year instead of
		// nulls.
		if (info != null)
		{
			// assign metadata from the returned track info
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			// assign track info defaults
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// audio items always have empty tag
		activity.trackInfoShoutcast = "";

		// default to item info
		activity.trackInfoDescription = item.description;

		// update track info dialog and show it
		activity.applyTrackInfoFields ();
		activity.showingTrackInfo = true;
		// The cache is reset after the new fields are applied and before the dialog shows.
		activity.resetTrackInfoCache ();
		activity.showDialog (2);
	}

}
