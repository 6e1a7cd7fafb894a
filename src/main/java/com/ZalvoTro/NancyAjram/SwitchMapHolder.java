package com.ZalvoTro.NancyAjram;

/**
 * Maps each enum constant's ordinal to a fixed case number (1..n), so switches stay correct if
 * constants are reordered.
 */
final class SwitchMapHolder {
	/**
	 * Each array has one slot per constant; constants not listed keep 0, which matches no case.
	 */
	static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$StorageError;
	static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$PlayerState;
	static final int[] $SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode;

	static {
		// NoSuchFieldError is swallowed, so the table still loads if a constant has been removed
		// from its enum; that case simply never matches.
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		$SwitchMap$com$ZalvoTro$NancyAjram$StorageError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		$SwitchMap$com$ZalvoTro$NancyAjram$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		// RepeatMode cases: OFF = 1, ONE_TRACK = 2, ALL_TRACKS = 3.
		$SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
		try {
			$SwitchMap$com$ZalvoTro$NancyAjram$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError) {}
	}
}
