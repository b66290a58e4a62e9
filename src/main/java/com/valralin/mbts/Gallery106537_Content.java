/*
 * Reads "index_position" (0 when absent) and joins getPhotoFolder() and the file name at that
 * index of getPhotoFilesId()'s array into an asset path. It then asks ImageLoader for that image.
 * Subclasses override the two getters to reuse this screen for another gallery.
 */
package com.valralin.mbts;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/** Shows the full photo at "index_position" of the gallery's photo files. */
public class Gallery106537_Content extends AppCompatActivity {
    ImageView photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = new ImageView(this);
        setContentView(photo);
        final int position = getIntent().getIntExtra("index_position", 0);
        // For example, position 2 gives folder + "/" + the third name of the array; a position
        // past the array's end throws ArrayIndexOutOfBoundsException.
        final String assetPath = getPhotoFolder() + "/" + getResources().getStringArray(getPhotoFilesId())[position];
        // The tag records which path is pending, and it is cleared when the cached image can be
        // shown at once.
        photo.setTag(assetPath);
        final BitmapDrawable image = ImageLoader.getInstance(this).loadImage(assetPath,
                new ThumbnailLoadCallback(photo, assetPath));
        if (image != null) {
            photo.setImageDrawable(image);
            photo.setTag(null);
        }
    }

    protected String getPhotoFolder() {
        return "Gallery106537/gallery_678737_633959_106537";
    }

    protected int getPhotoFilesId() {
        return R.array.Gallery106537_photo_files;
    }
}
