package com.ZalvoTro.NancyAjram;

/** Owner of a TrackInfo. */
final class PlaylistHolder {
}
