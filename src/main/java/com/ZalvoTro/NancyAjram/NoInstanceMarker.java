/*
 * Package code creates instances only through the byte constructor, ignoring its argument.
 */
package com.ZalvoTro.NancyAjram;

public final class NoInstanceMarker {
    private NoInstanceMarker() {
    }

    NoInstanceMarker(byte b) {
        this();
    }
}
