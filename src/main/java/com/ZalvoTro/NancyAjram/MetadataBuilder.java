/*
 * Each setter writes one field of a single MetadataResult and returns the builder for chaining.
 * build returns that same object, so a builder should make only one result; calling a setter
 * afterwards would change the result already handed out.
 */
package com.ZalvoTro.NancyAjram;

/**
 * Collects the tags read from a file into a new MetadataResult.
 */
final class MetadataBuilder {
    private final MetadataResult result = new MetadataResult();

    MetadataBuilder setTitle(String title) {
        result.title = title;
        return this;
    }

    MetadataBuilder setArtist(String artist) {
        result.artist = artist;
        return this;
    }

    MetadataBuilder setAlbum(String album) {
        result.album = album;
        return this;
    }

    MetadataBuilder setYear(String year) {
        result.year = year;
        return this;
    }

    MetadataBuilder setDuration(String duration) {
        result.duration = duration;
        return this;
    }

    MetadataBuilder setGenre(String genre) {
        result.genre = genre;
        return this;
    }

    MetadataResult build() {
        return result;
    }
}
