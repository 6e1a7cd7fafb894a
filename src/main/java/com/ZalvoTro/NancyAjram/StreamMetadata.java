/*
 * Immutable value of a stream status page; the shared EMPTY instance has every number 0 and an
 * empty title, so its status reads as offline.
 */
package com.ZalvoTro.NancyAjram;

/**
 * What a live stream server's status page tells: song title, status (non-zero means online),
 * listener counts and bitrate.
 */
final class StreamMetadata {
    /**
     * A real page reporting all zeros is still a different object, so comparing by reference tells
     * it apart from this one.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Status is the second argument, between current and peak listeners; swapping any two passes
     * silently because they are all ints.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one shared "no stream metadata" instance; callers compare with it by reference.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }
}
