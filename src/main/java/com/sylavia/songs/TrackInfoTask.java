package com.sylavia.songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info fetch tasks, which the screen keeps while one runs and cancels. Their
 * parameter is an address (String) or an asset's AssetFileDescriptor.
 */
abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {

	/**
	 * Title, artist, album and year of the track the retriever has been given; null when it holds
	 * none of them.
	 */
	static TrackDetails readTags(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		if (details.title == null && details.artist == null && details.album == null && details.year == null) {
			return null;
		}
		return details;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
