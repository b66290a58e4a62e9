package com.valralin.mbts;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Shows a loaded image on its view, unless the view has been given another image since. */
final class ThumbnailLoadCallback {
    private final ImageView view;
    private final String assetPath;

    ThumbnailLoadCallback(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    void onImageLoaded(BitmapDrawable image) {
        // The tag holds the path the view last asked for; a view since given another path is left
        // alone, and clearing the tag makes a second delivery do nothing.
        if (assetPath.equals(view.getTag())) {
            view.setImageDrawable(image);
            view.setTag(null);
        }
    }
}
