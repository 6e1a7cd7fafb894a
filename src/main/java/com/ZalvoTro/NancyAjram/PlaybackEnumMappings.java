/*
 * Lookup tables from the ordinals of four enums to small case numbers. Each array is sized by
 * values().length, and each listed constant maps to 1, 2, 3 or 4, while every other ordinal keeps
 * the default 0. Each store is wrapped in a NoSuchFieldError catch, so a constant missing from the
 * enum at run time leaves its slot at 0 instead of failing class initialization.
 */
package com.ZalvoTro.NancyAjram;

final class PlaybackEnumMappings
{
    static final int[] PLAYLIST_MODE = new int[PlaylistMode.values().length];
    static final int[] PLAYLIST_STATUS;
    static final int[] PLAYER_STATE;
    static final int[] REPEAT_MODE;

    static {
        try {
            // For example, PLAYLIST_MODE[PlaylistMode.SHUFFLE.ordinal()] reads 2, while any
            // PlaylistMode constant not listed here reads 0.
            PLAYLIST_MODE[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_MODE[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Each later array is created just before it is filled, in the same static block.
        PLAYLIST_STATUS = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        PLAYER_STATE = new int[PlayerState.values().length];
        try {
            PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        REPEAT_MODE = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
