package com.sylavia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load the main playlist (in a background thread) and expand it if requested.
 */
public class Audio629640_PlaylistManager extends IntentService {

	/**
	 * Only action and broadcast names use this prefix. Extra keys use the literal
	 * "com.sylavia.songs.PlaylistManager.extra." prefix, so receivers must match those strings
	 * exactly.
	 */
	private static final String PREFIX = "com.sylavia.songs.Audio629640.PlaylistManager.";

	/**
	 * The current playlist, loaded from a file or expanded from resource arrays.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager					broadcastManager;
	/**
	 * Volatile because these fields are written on the worker thread and read in onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus					status			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader		loader;

	private volatile Playlist.PlaylistExpander		expander;

	private volatile boolean						cancelRequested;

	public Audio629640_PlaylistManager() {
		super("Audio629640_PlaylistManager");
	}

	/**
	 * Build an intent for loading a playlist.
	 */
	static Intent buildLoadIntent(final Context context, final String fileName) {
		Intent loadIntent = new Intent(PREFIX + "action.LOAD", null, context, Audio629640_PlaylistManager.class);
		loadIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", fileName);

		// A max age of 0 loads the playlist whatever its age
		loadIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Load the playlist in a background thread.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		try {
			// Sanity check
			loader = new Playlist.PlaylistLoader();
			if (loader == null) {
				return null;
			}
			// Get the time "now" so we can compare it with the last modification date on the playlist file.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);

			// If loader is cancelled or failed, do not load.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Age is negative when the file's modification time is later than "now", and with
			// maxAge > 0 that counts as stale.
			long age = now - loader.lastModified;

			// With the one-day default of 86400000 ms, a file modified 90000000 ms ago is stale,
			// and one modified 3600000 ms ago loads.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// It's considered old, obsolete.
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Otherwise, either the file we're loading has been updated less than maxAge millisecs ago
			// or maxAge <= 0 (which means we want to load it in any case)
			Playlist items = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Set the loaded playlist as the one used by the app now
			AudioService.onPlaylistLoaded(items);
			return items;

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Read the last stored status from the shared preferences.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in saveStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.sylavia.songs.Audio629640.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored values come only from PlaylistStatus.name() in saveStatus, so valueOf gets a
			// real constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Expose the action and broadcast name prefix for use by other classes
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Set the static playlist pointer to the loaded (or built) playlist (but do not notify clients)
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio629640_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the playlist. If the playlist is null or the file name is empty, nothing is saved.
	 */
	private void savePlaylist(final Playlist items, final String fileName) {
		// An empty file name is rejected the same way as null.
		if (items == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// Set status to SAVING and save
		setStatus(PlaylistStatus.SAVING);
		// This replaces the load's loader, so a later CANCEL or onDestroy acts on the saver.
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(items);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field and the stored preference are kept in step. broadcastError reads the field, so the
	 * status must be set before any error broadcast.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.sylavia.songs.Audio629640.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes synchronously. This runs on the IntentService worker thread, not the main
		// thread.
		editor.commit();
	}

	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine if a playlist is currently EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if a playlist is currently LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if a playlist is currently SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or active load is cancelled on destroy, but a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING // Not saving, and
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isDone() || expander.isStarted()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if ((PREFIX + "action.LOAD").equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
			// This one-day default applies only when the extra is absent. buildLoadIntent always
			// sends 0.
			long maxAge = intent.getLongExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist items = loadPlaylist(fileName, maxAge);
			// Cancellation is checked after loading. A playlist that did load is then neither made
			// current nor announced as loaded.
			if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// If no playlist was loaded, broadcast that it was not loaded
			if (items == null) {
				Intent failListIntent = new Intent();
				failListIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				failListIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
				failListIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", status.name());
				failListIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(failListIntent);
				return;
			}

			// Set the loaded playlist as the one used by the app now
			currentPlaylist = items;

			// Broadcast the "playlist loaded" event
			// Note that if the loading is cancelled, we do NOT broadcast this!
			Intent newListIntent = new Intent();
			newListIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
			newListIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newListIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", fileName);
			newListIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", items.id);
			broadcastManager.sendBroadcast(newListIntent);
			return;
		}

		if ((PREFIX + "action.EXPAND").equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			// Taken once so the id, fields and expansion all refer to the same playlist even if
			// the static field changes meanwhile.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = basePlaylist.id;

			Playlist expandedPlaylist = null;

			// Each resource id defaults to 0, which is not a valid resource, so callers must
			// supply all four array ids.
			int filesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFileName = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
			// A null file name passes this test. savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFileName)
					&& intent.getBooleanExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if (expander != null) { // Always true but lint isn't aware
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Transfer over all the fields that are not set by the expander
						expander.rootPath = basePlaylist.rootPath;
						expander.directory = basePlaylist.directory;
						expander.title = basePlaylist.title;
						expander.sortOrder = basePlaylist.sortOrder;
						// Add the new items to the playlist
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Don't broadcast if the expander has been cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);

			// Broadcast the event to the activity
			Intent newListIntent = new Intent();
			newListIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
			newListIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so receivers calling getCurrentPlaylist see the expanded
			// playlist.
			currentPlaylist = expandedPlaylist;
			newListIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(newListIntent);

			// Save the expanded playlist if requested
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, saveFileName);
			}
			return;
		}

		if ((PREFIX + "action.SAVE").equals(action)) {
			// savePlaylist may overwrite this with ERROR_SAVING before anything is written.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME"));
			return;
		}

		// Cancellation is handled in onStartCommand, so nothing is left to do when this intent
		// reaches the queue.
		if ((PREFIX + "action.CANCEL").equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((PREFIX + "action.CANCEL").equals(action)) {
				// Never cleared on this instance, so a LOAD or EXPAND still queued behind the
				// cancel is reported as cancelled.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
