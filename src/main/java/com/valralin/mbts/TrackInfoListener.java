/*
 * Callback whose single method receives a loaded TrackInfo.
 */
package com.valralin.mbts;

interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
