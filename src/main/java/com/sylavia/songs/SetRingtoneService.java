package com.sylavia.songs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset, or a
 * remote file) into the shared folder for that kind of sound, adds it to MediaStore as that kind
 * and makes it the default. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
	private static final String prefix = "com.sylavia.songs.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = prefix + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = prefix + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = prefix + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = prefix + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = prefix + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String action = BROADCAST_ERROR;
		try {
			if (item != null && setSound(item, folder, type)) {
				action = BROADCAST_RINGTONE_SET;
			}
		}
		catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: MediaStore refused the values, such as an unknown type.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * False when the type is none of the three or MediaStore does not take the file.
	 */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String column;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			return false;
		}
		// An asset resolves under the playlist folder, as the screen opens it.
		String source = item.isAsset() && folder != null && !"".equals(folder)
				? folder + "/" + item.uri
				: item.uri;
		String name = Uri.parse(source).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(column, true);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		try (InputStream in = item.isAsset() ? getAssets().open(source) : new URL(source).openStream()) {
			// From Android 10 on, shared storage is written through MediaStore; before, as a file
			// that MediaStore is then told of.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					return false;
				}
				try (OutputStream out = resolver.openOutputStream(uri)) {
					copy(in, out);
				}
				catch (IOException e) {
					resolver.delete(uri, null, null);
					throw e;
				}
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					return false;
				}
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
