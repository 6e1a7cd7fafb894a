/*
 * Immutable description of one track, passed between components as a Parcelable. Identity is by
 * URI alone: two items with the same URI are the same track whatever their titles or other fields
 * say. writeToParcel and CREATOR must read and write the seven fields in the same order, and the
 * track type travels as its enum name.
 */
package com.ZalvoTro.NancyAjram;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its URI is an asset path, relative to the playlist's folder, or a URL.
 */
public class AudioItem implements Parcelable {
    /**
     * EMPTY has a null URI, so isSameTrack is false between it and any item, including itself.
     * areEqual(EMPTY, EMPTY) is still true because areEqual checks identity first.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET, null, null, null);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String album;
    private final String artist;
    private final String year;

    AudioItem(String uri, String title, String description, TrackType trackType,
            String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** An item that stands for no track; it is the same track as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    /** Where the track comes from: {@link TrackType#isLocal()} tells whether it is stored with the app. */
    public TrackType getSourceInfo() {
        // Returns the same value as getTrackType.
        return trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** An asset's URI is a bare file name; other URIs are worth showing and sharing. */
    public boolean shouldShowUri() {
        return !isAsset();
    }

    /** Same track: same URI. */
    public boolean isSameTrack(AudioItem other) {
        // A null URI on either side gives false. For example, two items with uri "a.mp3" but
        // different titles count as the same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Handles nulls: two nulls are equal, while a null against an item is not, in either
        // order.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name and read back with valueOf, so every item that is parcelled needs a
        // non-null trackType.
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order: uri,
            // title, description, type, album, artist, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
