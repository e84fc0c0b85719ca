package com.sylavia.songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given as its AssetFileDescriptor, off the main thread and
 * hands them to the callback; closes the descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<TrackDetails> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(Object... params) {
		AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			// Not a track the retriever can read
			return null;
		}
		finally {
			release(retriever);
			try {
				fd.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackInfo(details);
	}
}
