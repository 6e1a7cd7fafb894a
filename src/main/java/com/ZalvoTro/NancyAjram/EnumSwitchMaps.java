package com.ZalvoTro.NancyAjram;

// Ordinal lookup tables used by switch statements over these enums.
final class EnumSwitchMaps {
    /**
     * Each table maps an ordinal to a 1-based case number; 0 marks a constant with no case.
     */
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$CacheError;
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState;
    static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode;

    static {
        // NoSuchFieldError is caught so the table still loads if the constant has been removed
        // from the enum.
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ZalvoTro$NancyAjram$CacheError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$CacheError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$CacheError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ZalvoTro$NancyAjram$CacheError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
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
