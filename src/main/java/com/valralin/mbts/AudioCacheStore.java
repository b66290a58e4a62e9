package com.valralin.mbts;

/** The audio cache: for each audio URI, the cached file and its download state. */
public interface AudioCacheStore {
    /**
     * In AudioCacheMap getters never return null for an unknown URI, and setters create its entry.
     */
    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.Status getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /**
     * Gives the path where a URI would be cached without recording it. setPath records it.
     */
    String generatePath(String uri);

    String getCachePath();

    void setListener(StateListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);
}
