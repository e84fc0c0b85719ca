/*
 * Runs on a failed track info fetch: removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.sylavia.songs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Audio629646 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio629646 activity;

}
