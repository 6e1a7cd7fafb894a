/*
 * The screen cycles its repeat indicator through these three values.
 */
package com.ZalvoTro.NancyAjram;

/** What happens at the end of a track or of the playlist. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
