package com.sylavia.songs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track, given by its address, off the main thread and hands them to
 * the callback.
 */
final class RemoteInfoTask extends TrackInfoTask<TrackDetails> {
	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource((String) params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// Not an address the retriever can read
			return null;
		}
		finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackInfo(details);
	}
}
