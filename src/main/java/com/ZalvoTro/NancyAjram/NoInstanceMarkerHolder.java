/*
 * Holds one shared NoInstanceMarker, created when this class initializes.
 */
package com.ZalvoTro.NancyAjram;

final class NoInstanceMarkerHolder {

    public static final NoInstanceMarker INSTANCE = new NoInstanceMarker((byte) 0);

}
