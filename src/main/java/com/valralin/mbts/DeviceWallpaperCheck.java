package com.valralin.mbts;

import android.os.Build;

/** Tells whether this device can't take a wallpaper. */
final class DeviceWallpaperCheck {

    private DeviceWallpaperCheck() {
    }

    // WallpaperManager came with Android 2.0 (Eclair).
    static boolean isUnsupported() {
        // True only below API level 5.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
