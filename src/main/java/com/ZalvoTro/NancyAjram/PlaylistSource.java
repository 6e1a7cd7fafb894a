/*
 * AUTOMATIC is the only value; saved playlists store it by name.
 */
package com.ZalvoTro.NancyAjram;

/** How a playlist came to be. */
public enum PlaylistSource {
    AUTOMATIC
}
