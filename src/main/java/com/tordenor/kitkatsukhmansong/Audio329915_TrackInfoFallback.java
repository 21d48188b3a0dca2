package com.tordenor.kitkatsukhmansong;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audio329915_TrackInfoFallback implements Runnable{
/**
 * Used when no lookup result is available. It shows only the item's own title and description.
 */
Audio329915_TrackInfoFallback (Audio329915 newcapsule, AudioItem newitem)
{
	encapsulation = newcapsule;
	item = newitem;
}

private final Audio329915 encapsulation;
private final AudioItem item;

// #=============================================================================================

@Override
public final void run()
{
	// hide the "getting metadata" dialog
	encapsulation.removeDialog(3);
	encapsulation.dismissLoadingDialog();

	// clear the old track info cache
	encapsulation.resetTrackInfoCache();

	// clear metadata artist album and year
	encapsulation.trackInfoTitle = item.title;
	// These are the same empty defaults the callback uses when no info comes back.
	encapsulation.trackInfoArtist = "";
	encapsulation.trackInfoAlbum = "";
	encapsulation.trackInfoYear = "";

	// clear shoutcast tag (audio items don't use it anyway)
	encapsulation.trackInfoShoutcast = "";

	// substitute the item info for the description field
	encapsulation.trackInfoDescription = item.description;

	// update track info dialog and show it
	encapsulation.applyTrackInfoFields();
	// The flag is set before showDialog, matching the callback's order.
	encapsulation.showingTrackInfo = true;
	encapsulation.showDialog(2);
}
}
