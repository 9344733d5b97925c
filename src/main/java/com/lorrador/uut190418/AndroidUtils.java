/*
 * Gives fixed and SDK-based answers about which wallpaper route the platform has, and opens the
 * system wallpaper picker.
 */
package com.lorrador.uut190418;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * What the platform offers for setting a wallpaper.
 */
public final class AndroidUtils {
    // No device is forced to the ACTION_ATTACH_DATA chooser where it would not be used anyway.
    public static boolean useWallpaperChooser() {
        return false;
    }

    // The system wallpaper picker opened by Intent.ACTION_SET_WALLPAPER, from Android 2.1 on.
    public static boolean hasWallpaperPicker() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
    }

    public static void openWallpaperPicker(Activity activity) {
        // The intent carries no image, so the user chooses the image inside the system picker.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
