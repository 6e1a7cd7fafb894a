package com.ZalvoTro.NancyAjram;

/**
 * Maps each enum constant's ordinal to a fixed case number starting at 1, so switches on these
 * values do not depend on declaration order.
 */
final class PlaybackEnumMappings
{
    /**
     * Each table has one slot per constant. Constants not listed keep 0.
     */
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$PlaylistError;
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState;
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode;

    static {
        // NoSuchFieldError is swallowed, so a constant missing from the enum leaves its slot at 0
        // instead of failing class initialization.
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ZalvoTro$NancyAjram$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
