/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.valralin.mbts;

import android.widget.Toast;

final class Audio268505TrackInfoTimeout implements Runnable {
	Audio268505TrackInfoTimeout(Audio268505 parentActivity) {
		this.activity = parentActivity;
	}

	final Audio268505 activity;

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
