/*
 * Has one constant, so a state is either CANCELLED or null.
 */
package com.ZalvoTro.NancyAjram;

/** Set on a playlist file to stop its load or save; null means not cancelled. */
public enum CancelState {
    CANCELLED
}
