package com.sylavia.songs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, "<stream address>/7.html", off the main thread and
 * hands its figures to the listener. The page's body is "current listeners,status,peak
 * listeners,max listeners,unique listeners,bitrate,song title".
 */
final class MetadataFetchTask extends TrackInfoTask<TrackMetadata> {
	/**
	 * Called on the main thread; a cancelled task calls neither.
	 */
	interface LoadListener {
		void onMetadataLoaded(TrackMetadata metadata);

		/**
		 * html is the stream address; code is -1 for a page that does not parse, -2 for no answer
		 * and -3 for an HTTP error status. onMetadataLoaded(TrackMetadata.empty()) follows.
		 */
		void onError(String html, int code);
	}

	private final LoadListener listener;
	private String streamUri;
	private int errorCode;

	MetadataFetchTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(Object... params) {
		streamUri = (String) params[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(streamUri.endsWith("/") ? streamUri + "7.html"
					: streamUri + "/7.html").openConnection();
			// SHOUTcast servers send the status page only to a browser; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = -3;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				page.write(buffer, 0, n);
			}
			in.close();
			TrackMetadata metadata = parse(page.toString("UTF-8"));
			if (metadata == null) {
				errorCode = -1;
			}
			return metadata;
		}
		catch (IOException e) {
			errorCode = -2;
			return null;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The figures of a status page, or null when its body is not seven comma-separated fields
	 * with six numbers first (the song title may hold commas).
	 */
	private static TrackMetadata parse(String page) {
		String[] fields = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(streamUri, errorCode);
			metadata = TrackMetadata.empty();
		}
		listener.onMetadataLoaded(metadata);
	}
}
