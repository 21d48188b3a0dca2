package com.tordenor.kitkatsukhmansong;

import android.widget.Toast;

/**
 * Shows an error toast when the track info could not be retrieved.
 */
final class Audio329915_ShowErrorToast implements Runnable{
/**
 * This is a Runnable so it can be posted to the UI thread, where Toast must be shown.
 */
Audio329915_ShowErrorToast (Audio329915 activity)
{
	this.activity = activity;
}

/**
 * This also serves as the Context for Toast.makeText.
 */
private final Audio329915 activity;

// #=============================================================================================

@Override
public final void run()
{
	// dismiss the loading dialog
	activity.removeDialog(3);

	// show toast
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
