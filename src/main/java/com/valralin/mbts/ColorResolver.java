package com.valralin.mbts;

import android.content.Context;
import android.util.TypedValue;

/** Reads the primary colour of a context's theme. */
final class ColorResolver {

    private ColorResolver() {
    }

    static int resolveColor(Context context) {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows a reference to a colour resource, so data holds the colour
        // itself.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
