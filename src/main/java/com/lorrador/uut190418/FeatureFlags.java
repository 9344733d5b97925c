/*
 * Answers a constant, so the wallpaper feature cannot be switched off at run time.
 */
package com.lorrador.uut190418;

/**
 * Features that the app can switch off.
 */
public final class FeatureFlags {
    public static boolean isWallpaperDisabled() {
        // Setting photos as wallpaper is on in this app.
        return false;
    }
}
