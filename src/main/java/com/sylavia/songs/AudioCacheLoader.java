package com.sylavia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME and registers it in
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the request's MERGE_AND_DELETE; AudioCacheService does the merging and deleting.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.sylavia.songs.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.sylavia.songs.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		if (!getFileStreamPath(filename).exists()) {
			result = "FILE_NOT_FOUND";
		}
		else {
			try {
				AudioCacheService.putCacheMap(filename, read(this, filename));
			}
			catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.sylavia.songs.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Reads the map in the file filename of the app's files folder; a bad state name throws
	 * IllegalArgumentException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
		}
	}
}
