package com.valralin.mbts;

/** The cache entry of one audio URI. */
public final class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    /**
     * These defaults are what getItem returns for a URI with no entry.
     */
    Status status = Status.NONE;
    boolean downloaded;
    /**
     * Not saved to JSON.
     */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
