package com.tordenor.kitkatsukhmansong;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audio329915_TrackInfoFallback implements Runnable{
/**
 * Used when no lookup result is available. It shows only the item's own title and description.
 */
Audio329915_TrackInfoFallback (Audio329915 activity, AudioItem item)
{
	this.activity = activity;
	this.item = item;
}

private final Audio329915 activity;
private final AudioItem item;

// #=============================================================================================

@Override
public final void run()
{
	// hide the "getting metadata" dialog
	activity.removeDialog(3);
	activity.dismissLoadingDialog();

	// clear the old track info cache
	activity.resetTrackInfoCache();

	// clear metadata artist album and year
	activity.trackInfoTitle = item.title;
	// These are the same empty defaults the callback uses when no info comes back.
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";

	// clear shoutcast tag (audio items don't use it anyway)
	activity.trackInfoShoutcast = "";

	// substitute the item info for the description field
	activity.trackInfoDescription = item.description;

	// update track info dialog and show it
	activity.applyTrackInfoFields();
	// The flag is set before showDialog, matching the callback's order.
	activity.showingTrackInfo = true;
	activity.showDialog(2);
}
}
