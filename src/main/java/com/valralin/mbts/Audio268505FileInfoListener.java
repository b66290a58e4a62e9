/*
 * Handles a finished file track-info lookup: it removes dialog 3, cancels the pending timeout,
 * fills the activity's track info fields from the result and the audio item, then rebuilds the
 * text and shows dialog 2. A null result leaves artist, album and year blank, and the Shoutcast
 * field is always blank.
 */
package com.valralin.mbts;

final class Audio268505FileInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio268505 activity;

	Audio268505FileInfoListener(Audio268505 parentActivity, AudioItem audioItem) {
		this.activity = parentActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);

		Audio268505.cancelTrackInfoTimeout(activity);

		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio268505.buildTrackInfoText(activity);
		activity.showingTrackInfo = true;
		Audio268505.removeTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
