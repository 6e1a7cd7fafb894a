/*
 * Four states; a new Playlist starts at Stopped.
 */
package com.ZalvoTro.NancyAjram;

/** State of the player; the playback service broadcasts it by name. */
public enum PlayerState {
    Preparing, Playing, Paused, Stopped
}
