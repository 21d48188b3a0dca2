/*
 * One playlist track, passed between components as a Parcelable. Its uri and type decide how
 * AudioService opens it and whether AudioCacheMap can cache it; isSameAs and areSameTrack decide
 * whether two items stand for the same track, for example the loaded track and a playlist row.
 */
package com.tordenor.kitkatsukhmansong;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    /**
     * Every field is null, including its type.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    /**
     * May be null, for example for EMPTY or an item read back from a parcel that carried no type.
     */
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A remote file that is no live stream: one that can be downloaded into the cache. */
    public boolean isCacheable() {
        // Needs both a FILE type and an http or https uri; a local FILE is not cacheable.
        return type == TrackType.FILE && hasShareableUri();
    }

    /** True for an http or https uri, which others can open too. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Same uri, type and title. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Description, album, artist and year are not
        // compared, so two items that differ only in these count as the same track.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        // first == second makes two nulls the same; a null first with a non-null second is not.
        return first == second || (first != null && first.isSameAs(second));
    }

    /** The shared item that stands for no track; it matches no row of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Seven strings in this order; createFromParcel must read them in the same order.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The enum travels by name, and null stays null.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            // The constructor leaves type null here; it is set below once its string has been
            // read.
            AudioItem item = new AudioItem(uri, title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that no TrackType has.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
