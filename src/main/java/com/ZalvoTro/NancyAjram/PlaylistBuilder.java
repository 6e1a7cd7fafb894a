/*
 * The setters collect the id, source, owner class and modes. addTracksFromResources appends one
 * AudioItem per entry of the files array and may be called several times to add more arrays. build
 * wraps the collected list in a Playlist and then applies the modes.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a screen's playlist, with its tracks read from the screen's four parallel arrays.
 */
public class PlaylistBuilder {
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private String id;
    private PlaylistSource source;
    private String ownerClass;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * The context is not kept; each method that needs resources takes its own.
     */
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public PlaylistBuilder setSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    public PlaylistBuilder setOwnerClass(String ownerClass) {
        this.ownerClass = ownerClass;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Adds one track per entry of the arrays: file (URI), title, description and track type. */
    public PlaylistBuilder addTracksFromResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] types = resources.getStringArray(typesResId);
        // The files array sets the count, so the titles, descriptions and types arrays must be at
        // least as long or indexing them throws.
        for (int i = 0; i < files.length; i++)
            items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i]),
                    null, null, null));
        return this;
    }

    public Playlist build() {
        // Description, category and icon are passed as null. The Playlist keeps this builder's
        // list itself, not a copy.
        Playlist playlist = new Playlist(id, null, null, null, source, ownerClass, items);
        // The modes are applied after construction so that SHUFFLE goes through setPlaylistMode
        // and gets its play order.
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        return playlist;
    }
}
