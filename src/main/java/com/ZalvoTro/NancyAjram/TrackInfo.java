/*
 * Mutable holder for one track's title, artist, album and path plus a list of items, all starting
 * empty, tied to its owning PlaylistHolder.
 */
package com.ZalvoTro.NancyAjram;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
    String title;
    String artist;
    String album;
    String path;
    List items;
    final PlaylistHolder owner;

    private TrackInfo(PlaylistHolder owner) {
        this.owner = owner;
        title = "";
        artist = "";
        album = "";
        path = "";
        items = new ArrayList();
    }

    TrackInfo(PlaylistHolder owner, byte b) {
        this(owner);
    }

}
