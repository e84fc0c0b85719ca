package com.sylavia.songs;

import android.app.Activity;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * Streaming is the only way the player plays a track.
	 */
	static PlayerType getPlayerType(Activity activity) {
		return PlayerType.STREAM;
	}
}
