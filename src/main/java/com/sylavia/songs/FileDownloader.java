package com.sylavia.songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL request
 * stops the running or a queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.sylavia.songs.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.sylavia.songs.FileDownloader.broadcast.";
	private static final String EXTRA = "com.sylavia.songs.extra.";

	/** Keys to stop: added on the main thread, read on the worker thread. */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Marks a CANCEL's key at once; the CANCEL is queued too, and unmarks the key when its turn
	 * comes, so only downloads queued before it are stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		else {
			download(intent);
		}
	}

	/**
	 * The file is written next to TO_PATH and renamed to it when complete, so a file at TO_PATH
	 * is whole; without OVERWRITE an existing one counts as downloaded.
	 */
	private void download(Intent request) {
		String from = request.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(reply(request, "DOWNLOADED"));
			return;
		}
		if (cancelled.contains(from)) {
			send(reply(request, "CANCELLED"));
			return;
		}
		send(reply(request, "DOWNLOADING"));
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				fail(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				fail(request, "Refused content type " + type);
				return;
			}
			long total = connection.getContentLengthLong();
			long done = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (cancelled.contains(from)) {
						part.delete();
						send(reply(request, "CANCELLED"));
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					// At most two a second, the first at once.
					long now = SystemClock.elapsedRealtime();
					if (reported == 0 || now - reported >= 500) {
						reported = now;
						send(reply(request, "PROGRESS")
								.putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (part.renameTo(target)) {
				send(reply(request, "DOWNLOADED"));
			}
			else {
				fail(request, "Unable to rename " + part + " to " + target);
			}
		}
		catch (IOException e) {
			part.delete();
			fail(request, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent reply(Intent request, String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void fail(Intent request, String message) {
		send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
