/*
 * Reads the player type the user picked from the default shared preferences, falling back to
 * STREAM.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not exactly the name
        // of a PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
