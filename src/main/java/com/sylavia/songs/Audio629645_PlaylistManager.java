/*
 * Loads, expands and saves one playlist on the IntentService worker thread, chosen by the intent
 * action, and reports each result as a local broadcast. The playlist is kept in a static field
 * shared by every instance. LOAD sets it on success, EXPAND reads it and replaces it with the
 * expanded version, and SAVE writes it, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. Each status change is also written to private SharedPreferences, so the
 * static helpers can read it from any context. CANCEL is caught in onStartCommand on the main
 * thread and sets volatile flags that the worker checks after loading or expanding.
 */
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

public class Audio629645_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.sylavia.songs.Audio629645.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so senders and receivers should use these
	 * constants rather than building the strings.
	 */
	private static final String EXTRA_PREFIX = "com.sylavia.songs.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	public final static String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	public final static String BCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public final static String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public final static String BCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public final static String BCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Static so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted under "STATUS" by setStatus; sendErrorBroadcast and the
	 * not-loaded broadcast send this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private final static String PREFS_NAME = "com.sylavia.songs.Audio629645.PlaylistManager";

	public Audio629645_PlaylistManager() {
		super("Audio629645_PlaylistManager");
	}

	/**
	 * Builds an explicit intent aimed at this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio629645_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a saved copy of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a live
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio629645_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader from savePlaylist, so it is not
		// marked cancelled; an expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				// cancel loading.
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isStarted() || expander
						.isRunning())) {
			// cancel expanding.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (24 hours) applies only when the extra is missing;
				// createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename,
						maxAgeMillis);
				// Any of the three cancel signals wins even when a playlist was loaded;
				// currentPlaylist is then left unchanged.
				if (cancelled
						|| (loader != null && loader
								.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (loadedPlaylist == null) {
					// Notify listeners that the playlist could not be loaded.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent
							.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (loadedPlaylist != null) {
						// Notify listeners that the playlist has been loaded.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						loadedIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so this run works on one playlist throughout.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource IDs default to 0, which names no resource, so callers must
				// supply each one for getStringArray to succeed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false; with the
				// flag set, savePlaylist then rejects it with ERROR_SAVING.
				boolean possiblySaveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false));
				Playlist expandedPlaylist = null;
				// A cancel received before expansion starts stops the run here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] audioFiles = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// The expander takes its URL, prefix, album and artist from the source
							// playlist.
							currentExpander.baseUrl = playlist.baseUrl;
							currentExpander.releasePrefix = playlist.releasePrefix;
							currentExpander.album = playlist.album;
							currentExpander.artist = playlist.artist;
							expandedPlaylist = currentExpander.expand(
									audioFiles, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// A cancel during expansion outranks any result the expander returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; then currentPlaylist is replaced before the
					// broadcast, as on load.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving moves the persisted status from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (possiblySaveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is busy. The intent is still passed to super and
			// reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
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

	/**
	 * Returns null on error, cancel or a stale copy, and the status set here tells which. An error
	 * reported by the loader without an exception sets ERROR_LOADING; such a cancel leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the cache age is measured from the time of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: lastModified 5,000 ms before now with maxAgeMillis 3,600,000 gives
					// age 5,000, so the copy is fresh. A negative age, from a timestamp in the
					// future, counts as stale unless maxAgeMillis is 0 or less.
					long cacheAge = now - (loader.lastModified);
					if (maxAgeMillis <= 0 || (cacheAge >= 0
							&& cacheAge <= maxAgeMillis)) {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Empty or null input is reported as ERROR_SAVING without touching the loader.
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one that wraps the playlist; onDestroy relies on the
		// SAVING status to leave this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void putStatus(String field, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(field, status.name());
				// commit writes synchronously, so readStatus called right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		// Notify listeners of the error.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Sends the status field, so each caller sets the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
}
