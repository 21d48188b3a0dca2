/*
 * Extends Audio329888's track info display. setTrackInfo records the item's own title and, from
 * stream metadata, the song title; applyTrackInfoFields then rewrites the title view so that it
 * shows both.
 */
package com.tordenor.kitkatsukhmansong;

import android.widget.TextView;

/**
 * Hosts the track info that its four helpers deliver, as Audio329888 does, but keeps the item's
 * own title in trackInfoItemTitle and the tag or song title in trackInfoTitle; its helpers set no
 * year, so the year section stays hidden.
 */
public class Audio330052 extends Audio329888 {
    String trackInfoItemTitle;

    @Override
    void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        super.setTrackInfo(item, info);
        trackInfoItemTitle = item.title;
        // Runs after the superclass call, so this value replaces whatever the superclass stored. A
        // null info, or the shared ShoutcastInfo.empty() instance (compared by identity), leaves
        // it blank.
        trackInfoTitle = info != null && info != ShoutcastInfo.empty() ? info.getSongTitle() : "";
    }

    @Override
    void applyTrackInfoFields() {
        super.applyTrackInfoFields();
        // The superclass has already applied its fields; with no view there is nothing left to
        // rewrite.
        if (trackInfoView == null)
            return;
        // The item's title, then the tag or song title below it when there is one.
        String title = trackInfoItemTitle != null && trackInfoItemTitle.length() > 0
                ? trackInfoItemTitle : getString(R.string.track_has_no_title);
        // Example: item title "Morning show" and song "Blue" give "Morning show", a line break,
        // then "Blue". A blank item title uses the track_has_no_title text instead.
        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            title = title + System.getProperty("line.separator") + trackInfoTitle;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
    }
}
