/*
 * Holds one shared NoInstanceMarkerTwo, created when this class initializes.
 */
package com.ZalvoTro.NancyAjram;

final class NoInstanceMarkerTwoHolder {

    public static final NoInstanceMarkerTwo INSTANCE = new NoInstanceMarkerTwo((byte) 0);

}
