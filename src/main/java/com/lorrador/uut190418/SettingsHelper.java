/*
 * Reads the column mode from the default shared preferences under the key column_mode.
 */
package com.lorrador.uut190418;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's settings from the default shared preferences.
 */
public final class SettingsHelper {
    static final String COLUMN_MODE = "column_mode";

    // 0 = single column list, 1 = grid
    public static int getColumnMode(Context context) {
        // A missing key gives 1, so the grid is used until another mode is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(COLUMN_MODE, 1);
    }
}
