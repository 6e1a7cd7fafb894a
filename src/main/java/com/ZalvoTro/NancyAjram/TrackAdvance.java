/*
 * MANUAL is the only value there is.
 */
package com.ZalvoTro.NancyAjram;

/** What moves a playlist to its next track. */
public enum TrackAdvance {
    MANUAL
}
