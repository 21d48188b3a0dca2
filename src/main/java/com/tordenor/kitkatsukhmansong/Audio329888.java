/*
 * Shows track info in two managed dialogs: 3 is an indeterminate progress dialog whose cancel
 * stops trackInfoTask, and 2 holds an inflated audio_track_info view. Results land in the
 * trackInfo* fields, applyTrackInfoFields copies them into the view, and onPrepareDialog refreshes
 * view and scroll on each show while showingTrackInfo is true.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Hosts the track info that its _MetadataListener, _TrackInfoCallback, _TrackInfoFallback and
 * _ShowErrorToast deliver: dialog 2 shows it and dialog 3 stands for a look-up still running.
 */
public class Audio329888 extends AndromoActivity {
    /**
     * Written by the metadata listeners' onError; volatile makes a write from one thread visible
     * to readers on another.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment a result is stored until dialog 2 is confirmed or cancelled;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2); until then it is null, which applyTrackInfoFields treats as
     * nothing to do.
     */
    View trackInfoView;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the thread running onCreate, so showTrackInfo's posts run there; before
        // onCreate it is null and showTrackInfo shows nothing.
        handler = new Handler();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: //Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: //Getting track info dialog
            {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) may interrupt the running lookup; removeDialog(3) drops the
                        // dialog so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null)
                            trackInfoTask.cancel(true);
                        dismissLoadingDialog();
                        removeDialog(3);
                    }
                });
                return d;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        // Runs on every showDialog(2), after onCreateDialog on the first, so this is where fields
        // first reach a freshly inflated view.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            applyTrackInfoFields();
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Posted so the scroll happens after the ScrollView has laid out its text.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the task and pending item at once on the caller's thread; the dialog work below
        // waits for the handler.
        dismissLoadingDialog();
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    applyTrackInfoFields();
                    trackInfoScrollY = 0;
                    // Set before showDialog(2) so onPrepareDialog copies this result into the
                    // view.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }

    void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // Only real stream metadata adds the song line and the status lines.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: title "Radio" and song "Live" give "Radio", two line separators, then
            // "Live".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            // A status of 0 reads as offline and any other value as online; the five lines are
            // joined with the platform line separator.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Stream results carry no tags, so artist, album and year are blanked and their sections
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Shows a section's heading, line and text when its text is non-empty, else hides them. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    void dismissLoadingDialog() {
        // Only clears the references; callers close dialog 3 themselves with removeDialog(3).
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void applyTrackInfoFields() {
        // Returns when dialog 2 has never been created; the title falls back to track_has_no_title
        // when null or empty, while the other sections hide.
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    void resetTrackInfoCache() {
        trackInfoScrollY = 0;
    }

}
