package com.valralin.mbts;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * How a photo becomes the wallpaper: through the "Set as" (ATTACH_DATA) chooser, or, when no
 * app takes it, through the system's own wallpaper screen.
 */
final class WallpaperSupport {

    private WallpaperSupport() {
    }

    // The "Set as" chooser is preferred from Android 2.3 (Gingerbread) on.
    static boolean prefersChooser() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    // The system's wallpaper screen takes a chosen image from Android 4.4 (KitKat) on.
    static boolean hasFallback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    static void showFallback(Activity activity) {
        // Opens the system's wallpaper screen without handing it any photo; throws
        // ActivityNotFoundException if no app takes the action.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
