/*
 * getPlayerType ignores the context and always answers STREAM; the private constructor keeps the
 * class from being instantiated.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;

/**
 * Player settings of the screens; podcast feeds, like every other track, play through the
 * streaming player, the only kind there is.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
