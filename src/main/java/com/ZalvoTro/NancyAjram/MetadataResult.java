/*
 * A plain holder of six tag strings that MetadataBuilder fills directly; only artist, album and
 * year have getters.
 */
package com.ZalvoTro.NancyAjram;

/**
 * The tags of one file, made by MetadataBuilder. A missing tag is null.
 */
final class MetadataResult {
    private static final MetadataResult EMPTY = new MetadataResult();

    String title;
    String artist;
    String album;
    String year;
    String duration;
    String genre;

    /**
     * The shared result with no tags, given when the file cannot be read.
     */
    static MetadataResult empty() {
        // Every caller gets the same instance, so its fields stay null only as long as nobody
        // writes to them.
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
