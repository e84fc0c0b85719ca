package com.sylavia.songs;

import android.widget.Toast;

/**
 * Audio629633's answer when there is no track to get info for: removes dialog 3 and reports the
 * failure by toast; the track-info fields stay unchanged.
 */
final class NoTrackRunnable implements Runnable {
	final Audio629633 owner;

	NoTrackRunnable(Audio629633 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
