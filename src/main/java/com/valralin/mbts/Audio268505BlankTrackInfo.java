package com.valralin.mbts;

/**
 * Posted for tracks that are neither "stream" nor "file". It shows dialog 2 with only the title
 * and description.
 */
final class Audio268505BlankTrackInfo implements Runnable {
	Audio268505BlankTrackInfo(Audio268505 parentActivity, AudioItem audioItem) {
		this.activity = parentActivity;
		this.item = audioItem;
	}

	final Audio268505 activity;
	final AudioItem item;

	@Override
	public final void run() {
		// Closes the progress dialog and drops the timeout before anything else, as every answer
		// path does.
		activity.removeDialog(3);

		Audio268505.cancelTrackInfoTimeout(activity);

		Audio268505.removeTrackInfoDialog(activity);

		// Set the track info strings to blank to indicate that no track
		// info data was retrieved.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio268505.buildTrackInfoText(activity);

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
