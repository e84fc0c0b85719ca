package com.sylavia.songs;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio629641$19 implements Runnable {

	private final Audio629641	audio;

	Audio629641$19(final Audio629641 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 2 is not shown on this path; the user only sees the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
