package com.ZalvoTro.NancyAjram;

import android.graphics.Color;

/** Parses a colour such as "#bebebe"; throws IllegalArgumentException on bad text. */
final class ColorParser {
    private ColorParser() {
    }

    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
