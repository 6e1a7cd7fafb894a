/*
 * Package code creates instances only through the byte constructor, ignoring its argument.
 */
package com.ZalvoTro.NancyAjram;

public final class NoInstanceMarkerTwo {
    private NoInstanceMarkerTwo() {
    }

    NoInstanceMarkerTwo(byte b) {
        this();
    }
}
