/*
 * Holds the single kind STREAM.
 */
package com.ZalvoTro.NancyAjram;

/** Kind of player the playback service uses. */
public enum PlayerType {
    STREAM
}
