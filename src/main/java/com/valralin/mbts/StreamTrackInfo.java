package com.valralin.mbts;

/** What a SHOUTcast server tells of its stream on its /7.html status page. */
final class StreamTrackInfo {
    int currentListeners;
    /**
     * 0 means the server has no source on air; MetadataTask then returns -3.
     */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle;
}
