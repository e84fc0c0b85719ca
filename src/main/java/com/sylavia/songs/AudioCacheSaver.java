package com.sylavia.songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to that file in the
 * app's files folder. Broadcasts SAVED, CANCELLED (no map under the name) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.sylavia.songs.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * It is started with startForegroundService, so it must go to the foreground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if (map == null) {
			result = "CANCELLED";
		}
		else {
			try {
				write(this, filename, map);
			}
			catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.sylavia.songs.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Writes map to the file filename in the app's files folder (getFileStreamPath).
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
	}

	/**
	 * The notification of a cache file being written, on AudioCacheService's channel.
	 */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setOngoing(true)
				.build();
	}
}
