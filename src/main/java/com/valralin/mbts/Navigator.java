package com.valralin.mbts;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen from another one. */
final class Navigator {

    private Navigator() {
    }

    /**
     * Starts the intent as given, with this activity as the caller.
     */
    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
