/*
 * Keeps a list of AudioItems, the index of the current one and a play order, and steps through
 * them with advance() and previous() by the repeat and shuffle modes. PlaylistExpander collects
 * items from four parallel string arrays, fetching each remote M3U playlist over HTTP, and build()
 * turns them into a Playlist; expand() must run before build(). PlaylistLoader writes a Playlist
 * to a private file as one JSON object through toJson() and reads it back through fromJson();
 * load() must come before getPlaylist(), which otherwise gives null.
 */
package com.sylavia.songs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current index and the play modes. A screen builds it from its
 * resource arrays with a PlaylistExpander; its playlist manager expands the remote playlists in it
 * and keeps it in a JSON file through a PlaylistLoader.
 */
public class Playlist {
	/**
	 * Saved by name and read back with valueOf, so renaming a constant makes fromJson throw
	 * IllegalArgumentException on files that hold the old name.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * SEQUENTIAL steps through item indexes directly and ignores the order list; SHUFFLE steps
	 * through the order list.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Copied from the expander by build() but not written to JSON, so a loaded playlist always has
	 * AUTOMATIC.
	 */
	public enum LoadMode { AUTOMATIC }

	/**
	 * MANUAL is a Next request; COMPLETED is the end of the current track, which follows the
	 * repeat mode.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * One generator shared by every playlist, used only by shuffle().
	 */
	private static final Random random = new Random();

	/**
	 * build() copies these strings one for one from the expander (folder comes from its path), and
	 * toJson/fromJson save and restore each under its own name, so a new field needs all three
	 * places.
	 */
	public String id;
	public String name;
	public String folder;
	public String generalBase;
	public String hiBase;
	public String lossBase;
	public String otherBase;
	public String author;
	public String imagePath;
	public String rootPath;
	public String summary;
	public String origin;
	public String version;
	public String category;
	public String options;
	public String details;
	public String extras;
	public String metadata;
	public String properties;
	public String baseUrl;
	public String releasePrefix;
	public String album;
	public String artist;
	public String description;
	public String language;
	public String genre;
	public String year;
	public String directory;
	public String title;
	public String sortOrder;
	public String files;
	public String titles;
	public String descriptions;
	public String types;
	public String locale;
	public String type;
	public String trackTypes;
	/**
	 * Neither copied by build() nor saved to JSON, so it stays null on built and loaded playlists.
	 */
	public String source;
	/**
	 * Not saved, so every loaded playlist starts Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;

	/**
	 * Positions in this list are the indexes held by currentIndex and by the order list.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * The play order: item indexes, in list order or shuffled.
	 */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex() cannot set it, only advance() and previous()
	 * can.
	 */
	private int currentIndex = -1;

	/**
	 * Playlists are compared and synced only on the main thread, where nothing else can change
	 * them meanwhile; there is no shared state to check.
	 */
	static void verify() {
	}

	/**
	 * True when any track type names a remote playlist, whose entries must be fetched.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Pairs are read only up to the shorter array, and an empty file entry does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		// Gives null for -1 or any index out of range, so callers can pass currentIndex unchecked.
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An invalid index is ignored and the old one stays.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	boolean isCurrentIndex(int index) {
		// Without the -1 test, asking about -1 while nothing is current would give true.
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		// With duplicates, the first matching index is returned.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		// A null uri stops the loop before its first pass, giving -1.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The very same instance, as when a screen has adopted the service's playlist.
	 */
	boolean matches(Object other) {
		return this == other;
	}

	/**
	 * The same screen's playlist, whatever instance holds it.
	 */
	boolean isSameAs(Playlist other) {
		// A null id matches nothing, not even another playlist with a null id.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same tracks, in any order.
	 */
	boolean hasSameTracks(Playlist other) {
		// Only checks that each of other's uris occurs here, so duplicates can mislead: this [a,
		// a, b] and other [a, b, b] have size 3 and give true.
		if (other == null || other.size() != size()) {
			return false;
		}
		HashSet<String> uris = new HashSet<>();
		for (AudioItem item : items) {
			uris.add(item.uri);
		}
		for (AudioItem item : other.items) {
			if (!uris.contains(item.uri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws a new play order. The current track stays current and comes first.
	 */
	void shuffle() {
		// Rebuilding first makes the order hold each index 0 to size-1 exactly once. With 4 items
		// and current 2, a draw of [3, 2, 0, 1] becomes [3, 0, 1] and then [2, 3, 0, 1].
		resetOrder();
		Collections.shuffle(order, random);
		if (currentIndex != -1) {
			// Integer.valueOf picks remove(Object), removing the value; remove(int) would remove
			// by position.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private void resetOrder() {
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	private int orderPosition() {
		// An order from an older item count, or a restored one of the wrong length, is reset to
		// list order, so the shuffle is lost.
		if (order.size() != items.size()) {
			resetOrder();
		}
		// With no current track both modes give -1, so advance() starts at position 0 and
		// previous() at the last position.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Moves to the next track of the play order. A manual step wraps round at the end. At the end
	 * of a track, ONE_TRACK stays, ALL_TRACKS wraps round and OFF stops after the last track: the
	 * index becomes -1.
	 */
	void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// ONE_TRACK with no current track falls through and steps to the first position.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		// With 3 items in list order and current 2, position is 3: COMPLETED with OFF gives -1,
		// ALL_TRACKS and MANUAL give 0.
		int position = orderPosition() + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * Moves to the previous track of the play order, wrapping round to the last.
	 */
	void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// With current 0 in list order, position -1 wraps to size-1; with no current track, -2
		// wraps the same way.
		int position = orderPosition() - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * JSONObject.put with a null value stores no key, so null fields are absent from the file and
	 * fromJson's fallback of null restores them.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("folder", folder);
		json.put("generalBase", generalBase);
		json.put("hiBase", hiBase);
		json.put("lossBase", lossBase);
		json.put("otherBase", otherBase);
		json.put("author", author);
		json.put("imagePath", imagePath);
		json.put("rootPath", rootPath);
		json.put("summary", summary);
		json.put("origin", origin);
		json.put("version", version);
		json.put("category", category);
		json.put("options", options);
		json.put("details", details);
		json.put("extras", extras);
		json.put("metadata", metadata);
		json.put("properties", properties);
		json.put("baseUrl", baseUrl);
		json.put("releasePrefix", releasePrefix);
		json.put("album", album);
		json.put("artist", artist);
		json.put("description", description);
		json.put("language", language);
		json.put("genre", genre);
		json.put("year", year);
		json.put("directory", directory);
		json.put("title", title);
		json.put("sortOrder", sortOrder);
		json.put("files", files);
		json.put("titles", titles);
		json.put("descriptions", descriptions);
		json.put("types", types);
		json.put("locale", locale);
		json.put("type", type);
		json.put("trackTypes", trackTypes);
		json.put("currentIndex", currentIndex);
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		// The order list is saved as it stands, even when it does not match the item count.
		json.put("order", new JSONArray(order));
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			JSONObject track = new JSONObject();
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("source", item.source.name());
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	/**
	 * The tracks array and each track's uri and source are required and throw JSONException when
	 * missing; every other key falls back to a default.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.folder = json.optString("folder", null);
		playlist.generalBase = json.optString("generalBase", null);
		playlist.hiBase = json.optString("hiBase", null);
		playlist.lossBase = json.optString("lossBase", null);
		playlist.otherBase = json.optString("otherBase", null);
		playlist.author = json.optString("author", null);
		playlist.imagePath = json.optString("imagePath", null);
		playlist.rootPath = json.optString("rootPath", null);
		playlist.summary = json.optString("summary", null);
		playlist.origin = json.optString("origin", null);
		playlist.version = json.optString("version", null);
		playlist.category = json.optString("category", null);
		playlist.options = json.optString("options", null);
		playlist.details = json.optString("details", null);
		playlist.extras = json.optString("extras", null);
		playlist.metadata = json.optString("metadata", null);
		playlist.properties = json.optString("properties", null);
		playlist.baseUrl = json.optString("baseUrl", null);
		playlist.releasePrefix = json.optString("releasePrefix", null);
		playlist.album = json.optString("album", null);
		playlist.artist = json.optString("artist", null);
		playlist.description = json.optString("description", null);
		playlist.language = json.optString("language", null);
		playlist.genre = json.optString("genre", null);
		playlist.year = json.optString("year", null);
		playlist.directory = json.optString("directory", null);
		playlist.title = json.optString("title", null);
		playlist.sortOrder = json.optString("sortOrder", null);
		playlist.files = json.optString("files", null);
		playlist.titles = json.optString("titles", null);
		playlist.descriptions = json.optString("descriptions", null);
		playlist.types = json.optString("types", null);
		playlist.locale = json.optString("locale", null);
		playlist.type = json.optString("type", null);
		playlist.trackTypes = json.optString("trackTypes", null);
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// A missing title or description becomes "".
			playlist.items.add(new AudioItem(track.getString("uri"), track.optString("title"),
					track.optString("description"), AudioItem.Source.valueOf(track.getString("source"))));
		}
		// Set only after the items are added, because setCurrentIndex rejects any index beyond the
		// item count and would leave -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		// An unknown mode name throws IllegalArgumentException, not JSONException.
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		JSONArray order = json.optJSONArray("order");
		// Restored as saved; a length that differs from the items is reset on the first step.
		for (int i = 0; order != null && i < order.length(); i++) {
			playlist.order.add(order.getInt(i));
		}
		return playlist;
	}

	/**
	 * Builds a playlist: from a screen's resource arrays (fromResources), or in the playlist
	 * manager by expanding the remote playlists among the tracks (expand). A remote playlist is an
	 * M3U file; each entry becomes a remote file, or a live stream when its length is -1.
	 */
	public static class PlaylistExpander {
		/**
		 * NEW goes to RUNNING in expand(), then to DONE or FAILED; cancel() sets CANCELLED at any
		 * time and nothing leaves it.
		 */
		private enum State { NEW, RUNNING, DONE, FAILED, CANCELLED }

		public String id;
		public String name;
		/**
		 * The playlist's key; it is also the asset folder of its tracks.
		 */
		public String path;
		public String generalBase;
		public String hiBase;
		public String lossBase;
		public String otherBase;
		public String author;
		public String imagePath;
		public String rootPath;
		public String summary;
		public String origin;
		public String version;
		public String category;
		public String options;
		public String details;
		public String extras;
		public String metadata;
		public String properties;
		public String baseUrl;
		public String releasePrefix;
		public String album;
		public String artist;
		public String description;
		public String language;
		public String genre;
		public String year;
		public String directory;
		public String title;
		public String sortOrder;
		public String files;
		public String titles;
		public String descriptions;
		public String types;
		public String locale;
		public String type;
		public String trackTypes;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel() runs on another thread than the expansion loop that reads it.
		 */
		private volatile State state = State.NEW;

		PlaylistExpander(Activity activity) {
			// Leaves id null, so a playlist built from it never passes isSameAs.
			this.name = String.valueOf(activity.getTitle());
		}

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			// The arrays may differ in length: expand() walks files and gives "" for missing
			// titles or descriptions and null for missing types.
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds the tracks of the four parallel arrays, fetching each remote playlist among them.
		 * Runs on a worker thread when there are remote playlists. A fetch that fails fails the
		 * whole expansion, and build() then gives null.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Locked with cancel(), so a cancel that came before the start is not overwritten by
			// RUNNING.
			synchronized (this) {
				if (state != State.CANCELLED) {
					state = State.RUNNING;
				}
			}
			// State is read on each pass, so a failure or a cancel stops the loop before the next
			// track.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				AudioItem.Source source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				if (source == AudioItem.Source.PLAYLIST) {
					try {
						// Entries take their titles from the M3U file; only this row's description
						// is passed to them.
						addEntries(files[i], description);
					}
					catch (IOException e) {
						e.printStackTrace();
						// Only RUNNING becomes FAILED, so a cancel during the fetch stays
						// CANCELLED.
						if (state == State.RUNNING) {
							state = State.FAILED;
						}
					}
				}
				else {
					items.add(new AudioItem(files[i], title, description, source));
				}
			}
			// Reached after a normal end, so only an uninterrupted run becomes DONE.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		private void addEntries(String address, String description) throws IOException {
			URL base = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			// Connecting and each read give up after 15 seconds with an IOException, which fails
			// the expansion.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				boolean live = false;
				String line;
				// Stops as soon as state leaves RUNNING; entries read so far stay in items, but
				// build() then gives null.
				while ((line = reader.readLine()) != null && state == State.RUNNING) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:" is 8 characters long. "#EXTINF:-1,Radio" gives length -1,
						// title Radio and live; "#EXTINF:123" has no comma, so length 123 and no
						// title.
						String length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
						live = length.startsWith("-1");
						title = comma > 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(base, line).toString();
						// Without an EXTINF title the entry line itself becomes the title.
						items.add(new AudioItem(uri, title != null && title.length() > 0 ? title : line, description,
								live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE));
						// Reset so one EXTINF line applies only to the entry right after it.
						title = null;
						live = false;
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isStarted() {
			return state != State.NEW;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isDone() {
			return state == State.DONE;
		}

		/**
		 * The playlist, or null when the expansion failed or was cancelled.
		 */
		Playlist build() {
			// Only FAILED and CANCELLED give null; a NEW or RUNNING expander builds from the items
			// added so far.
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = path;
			playlist.generalBase = generalBase;
			playlist.hiBase = hiBase;
			playlist.lossBase = lossBase;
			playlist.otherBase = otherBase;
			playlist.author = author;
			playlist.imagePath = imagePath;
			playlist.rootPath = rootPath;
			playlist.summary = summary;
			playlist.origin = origin;
			playlist.version = version;
			playlist.category = category;
			playlist.options = options;
			playlist.details = details;
			playlist.extras = extras;
			playlist.metadata = metadata;
			playlist.properties = properties;
			playlist.baseUrl = baseUrl;
			playlist.releasePrefix = releasePrefix;
			playlist.album = album;
			playlist.artist = artist;
			playlist.description = description;
			playlist.language = language;
			playlist.genre = genre;
			playlist.year = year;
			playlist.directory = directory;
			playlist.title = title;
			playlist.sortOrder = sortOrder;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.types = types;
			playlist.locale = locale;
			playlist.type = type;
			playlist.trackTypes = trackTypes;
			playlist.loadMode = loadMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// Copies the references; the items themselves are shared with the expander.
			playlist.items.addAll(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// currentIndex is still -1 here, so no track is moved to the front.
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder. load() opens the file and
	 * notes when it was written; getPlaylist() then reads it.
	 */
	public static class PlaylistLoader {
		/**
		 * load() sets PENDING, getPlaylist() RUNNING then DONE, save() SAVING then DONE; errors
		 * set FAILED.
		 */
		public enum PlaylistLoaderState { IDLE, PENDING, RUNNING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a state set on one thread is seen by a loader working on another.
		 */
		public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;
		/**
		 * When the opened file was last written, in milliseconds.
		 */
		public long lastModified;

		private final Playlist playlist;
		private File file;

		PlaylistLoader() {
			// No playlist to write, so save() needs a loader made with the other constructor.
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when no such playlist was saved.
		 */
		void load(Context context, String filename) throws IOException {
			// The name is resolved in the app's files folder; Context rejects names with path
			// separators.
			file = context.getFileStreamPath(filename);
			if (!file.isFile()) {
				// A missing file sets FAILED even over CANCELLED.
				state = PlaylistLoaderState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			// A cancel that came earlier is kept.
			if (state != PlaylistLoaderState.CANCELLED) {
				state = PlaylistLoaderState.PENDING;
			}
		}

		Playlist getPlaylist(Context context) throws IOException {
			// Gives null before a successful load() or after a cancel.
			if (file == null || state == PlaylistLoaderState.CANCELLED) {
				return null;
			}
			state = PlaylistLoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			// Opened by name, the same file that load() found.
			try (InputStream in = context.openFileInput(file.getName())) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
				// Lines are joined with newlines; JSON ignores that whitespace.
				Playlist result = fromJson(new JSONObject(text.toString()));
				state = PlaylistLoaderState.DONE;
				return result;
			}
			catch (JSONException e) {
				state = PlaylistLoaderState.FAILED;
				// Only bad JSON is wrapped here; a read error passes through as it is and leaves
				// state RUNNING.
				throw new IOException("Bad playlist file " + file.getName(), e);
			}
		}

		void save(Context context, String filename) throws IOException {
			state = PlaylistLoaderState.SAVING;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
				state = PlaylistLoaderState.DONE;
			}
			catch (JSONException e) {
				state = PlaylistLoaderState.FAILED;
				// Wrapped so callers handle one exception type for a failed save.
				throw new IOException("Playlist " + playlist.id + " can't be written", e);
			}
		}

		boolean isCancelled() {
			return state == PlaylistLoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == PlaylistLoaderState.FAILED;
		}

		boolean isPending() {
			return state == PlaylistLoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoaderState.RUNNING;
		}

		boolean isSaving() {
			return state == PlaylistLoaderState.SAVING;
		}
	}
}
