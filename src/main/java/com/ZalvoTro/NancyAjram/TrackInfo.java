package com.ZalvoTro.NancyAjram;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field starts empty rather than null, so readers need no null checks.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String path;
    List items;
    final PlaylistHolder owner;

    private TrackInfo(PlaylistHolder inner) {
        owner = inner;
        title = "";
        artist = "";
        album = "";
        path = "";
        items = new ArrayList();
    }

    TrackInfo(PlaylistHolder inner, byte b) {
        this(inner);
    }

}
