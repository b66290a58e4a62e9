package com.valralin.mbts;

/** Shows the full photo at "index_position" of this gallery's photo files. */
public class Gallery130181_Content extends Gallery106537_Content {

    /**
     * The parent class shows the photos from this folder and this array of file names.
     */
    @Override
    protected String getPhotoFolder() {
        return "Gallery130181/gallery_678737_633959_130181";
    }

    @Override
    protected int getPhotoFilesId() {
        return R.array.Gallery130181_photo_files;
    }
}
