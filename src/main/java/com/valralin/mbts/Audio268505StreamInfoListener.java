/*
 * Passes retrieved stream track info, with its audio item, to Audio268505.showStreamTrackInfo; for
 * result codes -3 and -1 it stores the returned HTML in the activity's lastBadHtml and ignores
 * other codes.
 */
package com.valralin.mbts;

final class Audio268505StreamInfoListener implements MetadataTask.ResultListener {
	Audio268505StreamInfoListener(Audio268505 parentActivity, AudioItem audioItem) {
		this.activity = parentActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoRetrieved(StreamTrackInfo trackInfo) {
		Audio268505.showStreamTrackInfo(activity, item, trackInfo);
	}

	final Audio268505 activity;
	final AudioItem item;

	@Override
	public final void onResult(String html, int result) {
		switch (result) {
			case -3 :
			case -1 :
				// Remember the returned html.
				activity.lastBadHtml = html;
			default :
				break;
		}
	}

}
