/*
 * Holds one constant, STREAM; no other playback type exists here.
 */
package com.tordenor.kitkatsukhmansong;

/** How the player screens play their tracks; the screens only store it. */
public enum PlayerType {
    STREAM
}
