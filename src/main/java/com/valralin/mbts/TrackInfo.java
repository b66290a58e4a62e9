/*
 * Reads the artist, album and year tags of an audio file packed in the app's assets through
 * MediaMetadataRetriever, giving empty strings for tags the file lacks.
 */
package com.valralin.mbts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The tags of an audio file: artist, album and year. */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";

    // Reads the tags of an audio file in assets; null when it has none or can't be read.
    static TrackInfo fromAsset(Context context, String assetPath) {
        // Created before the try so the finally block can release it on every path.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with none of the three tags gets null rather than an object of empty strings.
            if (artist == null && album == null && year == null) {
                return null;
            }
            final TrackInfo trackInfo = new TrackInfo();
            // Each missing tag becomes an empty string, so a file with artist and year but no
            // album yields album "".
            trackInfo.artist = artist != null ? artist : "";
            trackInfo.album = album != null ? album : "";
            trackInfo.year = year != null ? year : "";
            return trackInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                // Release can throw too; catching it keeps it from escaping or replacing the value
                // already returned.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
