package com.sylavia.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in a map that is not AudioCacheService's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the one in that file, which is then written.
 * Broadcasts SAVED, CANCELLED (neither map nor file) or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.sylavia.songs.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA = "com.sylavia.songs.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * It is started with startForegroundService, so it must go to the foreground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null && getFileStreamPath(filename).exists()) {
				map = AudioCacheLoader.read(this, filename);
			}
			if (map == null) {
				result = "CANCELLED";
			}
			else {
				map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
				map.setFlag(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
			}
		}
		catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.sylavia.songs.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
