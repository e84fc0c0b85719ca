package com.sylavia.songs;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
interface TrackInfoCallback {
	/**
	 * details is null when nothing could be read.
	 */
	void onTrackInfo(TrackDetails details);
}
