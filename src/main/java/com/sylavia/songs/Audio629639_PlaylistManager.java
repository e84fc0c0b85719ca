/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, one
 * queued intent at a time. Each job records its progress as a PlaylistStatus, both in a volatile
 * field and in SharedPreferences under PREFIX, so the static helpers can report it from any
 * ContextWrapper. A load or expand that succeeds replaces the static currentPlaylist, notifies
 * AudioService and sends a local broadcast carrying the playlist id. A failure sends an error or
 * not-loaded broadcast carrying the status name. Cancel intents are acted on in onStartCommand on
 * the main thread, so they reach a job already running in onHandleIntent.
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

public class Audio629639_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance for the life of the process. Successful LOAD and EXPAND jobs and
	 * setCurrentPlaylist write it, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	final static String STATUS_KEY = "STATUS";

	final static String PREFIX = "com.sylavia.songs.Audio629639.PlaylistManager";

	final static String ACTION_LOAD = "com.sylavia.songs.Audio629639.PlaylistManager.action.LOAD";

	final static String ACTION_EXPAND = "com.sylavia.songs.Audio629639.PlaylistManager.action.EXPAND";

	final static String ACTION_SAVE = "com.sylavia.songs.Audio629639.PlaylistManager.action.SAVE";

	final static String ACTION_CANCEL = "com.sylavia.songs.Audio629639.PlaylistManager.action.CANCEL";

	final static String BROADCAST_PLAYLIST_LOADED = "com.sylavia.songs.Audio629639.PlaylistManager.broadcast.PLAYLIST_LOADED";

	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.sylavia.songs.Audio629639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	final static String BROADCAST_PLAYLIST_EXPANDED = "com.sylavia.songs.Audio629639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	final static String BROADCAST_PLAYLIST_SAVED = "com.sylavia.songs.Audio629639.PlaylistManager.broadcast.PLAYLIST_SAVED";

	final static String BROADCAST_ERROR = "com.sylavia.songs.Audio629639.PlaylistManager.broadcast.ERROR";

	final static String EXTRA_FILENAME = "com.sylavia.songs.PlaylistManager.extra.FILENAME";

	final static String EXTRA_MAX_AGE_MILLISECS = "com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	final static String EXTRA_STATUS = "com.sylavia.songs.PlaylistManager.extra.STATUS";

	final static String EXTRA_PLAYLIST_ID = "com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID";

	final static String EXTRA_FILES_RES_ID = "com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID";

	final static String EXTRA_TITLES_RES_ID = "com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID";

	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	final static String EXTRA_TRACK_TYPES_RES_ID = "com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last value passed to setStatus, so broadcastError and onDestroy can read it
	 * without SharedPreferences. It is volatile because onDestroy and onStartCommand run on the
	 * main thread while jobs run on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by each load and save job and kept afterwards. onStartCommand and onDestroy may set its
	 * state to CANCELLED from the main thread, which loadPlaylist and onHandleIntent then see.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only when a CANCEL intent reaches onStartCommand. LOAD checks it after loading, and
	 * EXPAND checks it before building an expander.
	 */
	private volatile boolean cancelled;

	public Audio629639_PlaylistManager() {
		super("Audio629639_PlaylistManager");

	}

	/**
	 * Loads requested through this helper therefore never end in STALE. A bare LOAD intent without
	 * the extra falls back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio629639_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 skips the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it works without a running service and
	 * still reports the last job's outcome afterwards; it returns UNKNOWN when nothing is stored.
	 * valueOf needs the stored text to be an exact constant name, which saveStatus writes with
	 * name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX, 0);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			String tempStatus = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(tempStatus);
		}
		return result;
	}

	/**
	 * Every status change goes through here so the field and the stored copy agree. Callers set
	 * the status before broadcastError, because that broadcast copies the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	public static String getPrefix() {
		return PREFIX + ".";
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = getStatus(context);
		return tempStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = getStatus(context);
		return (tempStatus == PlaylistStatus.LOADING)
				|| (tempStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = getStatus(context);
		return (tempStatus == PlaylistStatus.SAVING)
				|| (tempStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFIX, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Success means loader.save returned without an IOException. A null playlist, a null or empty
	 * name, or an exception each end in ERROR_SAVING, with an error broadcast naming baseName,
	 * which may be null.
	 */
	private void savePlaylist(Playlist playlist, String baseName) {
		boolean success = false;
		if ((playlist != null) && (baseName != null) && !"".equals(baseName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, baseName);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(baseName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(baseName, null);
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is not
	 * too old; every other outcome returns null with the reason left in status. A cancelled load
	 * sets no status here, which leaves onHandleIntent to record CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String baseName, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// now is taken before load, so age is measured from when the load began.
			long now = System.currentTimeMillis();
			loader.load(this, baseName);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.lastModified;
				// Example: with maxAgeMillis of 86,400,000 (one day) and a file modified 25 hours
				// earlier, age is 90,000,000, giving STALE and null. A negative age, meaning a
				// modification time after now, is also stale. A maxAgeMillis of 0 or less skips
				// both tests.
				if ((maxAgeMillis > 0)
						&& ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS is the status field at send time, which tells receivers which failure or
	 * cancellation happened. filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled. Otherwise a pending or running load is stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isStarted() || expander.isDone())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// onStartCommand may set the flag, the loader's state or the expander's state
				// while loadPlaylist runs. Any of them overrides whatever loadPlaylist returned.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Because this broadcast carries the status, receivers can tell STALE,
					// NOT_FOUND and ERROR_LOADING apart.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;

				String oldPlaylistId = null;
				// The static is read once into a local, so the rest of the job works on one
				// playlist even if setCurrentPlaylist is called meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				// Resource extras that are absent default to 0. The four arrays read from them are
				// passed together to expand.
				final int filenamesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra to be set and a filename that is not empty. A null
				// filename passes this test, and savePlaylist then turns it into ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the old playlist's id and rootPath. The
						// descriptive fields below are copied over so the built playlist keeps
						// them.
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.rootPath);
						if (expander != null) {
							String[] filenames = res.getStringArray(filenamesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.name = oldPlaylist.name;
							expander.author = oldPlaylist.author;
							expander.summary = oldPlaylist.summary;
							expander.imagePath = oldPlaylist.imagePath;
							newPlaylist = expander
									.expand(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// This is checked after expand returns, so a cancel that arrives during expansion
				// discards newPlaylist even if one was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					oldPlaylistId = oldPlaylist.id;
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					// The status passes through EXPANDED first. When saveAfterExpanding is set, it
					// then moves to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the new playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					oldPlaylistId = oldPlaylist.id;
					broadcastError(null, oldPlaylistId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			}

			// Cancellation itself happens in onStartCommand. When the queued CANCEL intent reaches
			// this worker, nothing is left to do.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, whereas
		// onHandleIntent runs only after earlier intents finish, so a running job can only be
		// stopped from here. The intent is still passed to super, which queues it for
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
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

}
