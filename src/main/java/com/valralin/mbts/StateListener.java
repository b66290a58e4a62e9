/*
 * Callback that is handed a URI with the CacheItem.Status given for it.
 */
package com.valralin.mbts;

public interface StateListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
