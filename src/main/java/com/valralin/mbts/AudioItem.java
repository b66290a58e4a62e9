package com.valralin.mbts;

/**
 * One track of a playlist: a file in assets or a stream URL, with its title, description and
 * track type ("file", "stream", ...).
 */
final class AudioItem {
    /**
     * An asset path for "file" tracks and a stream address for "stream" tracks.
     */
    final String url;
    final String title;
    final String description;
    /**
     * Types other than "file" and "stream" get only their title and description.
     */
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
