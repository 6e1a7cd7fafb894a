/*
 * Either the stored order of the tracks or a shuffled order.
 */
package com.ZalvoTro.NancyAjram;

/** Order in which a playlist is played. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
