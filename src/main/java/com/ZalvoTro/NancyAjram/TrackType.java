/*
 * The same four names are stored by enum name in playlist files and matched by parse from the
 * screen arrays; only ASSET counts as local.
 */
package com.ZalvoTro.NancyAjram;

import java.util.Locale;

/**
 * Kind of a track, named in a screen's track_types array by the strings "asset", "remote_file",
 * "live_stream" and "podcast_feed".
 */
public enum TrackType {
    /** A file under the playlist's folder in the app's assets. */
    ASSET,
    /** A file at a URL; it can be downloaded. */
    REMOTE_FILE,
    /** A stream at a URL, with a status page. */
    LIVE_STREAM,
    /** An RSS feed; expanding the playlist replaces it with one remote file per enclosure. */
    PODCAST_FEED;

    static TrackType parse(String name) {
        // Trims and upper-cases with a fixed locale, so " podcast_feed" becomes PODCAST_FEED on
        // any device; an unknown name throws IllegalArgumentException and null throws
        // NullPointerException.
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** True when the track is stored with the app. */
    public boolean isLocal() {
        return this == ASSET;
    }
}
