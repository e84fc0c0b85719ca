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
 * Loads, saves and expands playlists on the service's worker thread.
 */
public class Audio629643_PlaylistManager extends IntentService {
	
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String ACTION_PREFIX = "com.sylavia.songs.Audio629643.PlaylistManager.";

	// Broadcast intent actions
	private static final String BROADCAST_INTENT_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_INTENT_ACTION_PLAYLIST_LOADED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_INTENT_ACTION_ERROR =
			BROADCAST_INTENT_ACTION_PREFIX + "ERROR";
	static final String BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_INTENT_ACTION_PLAYLIST_SAVED =
			BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_SAVED";

	// Actions for the Intent that starts this service, specifying the work to be done
	private static final String INTENT_ACTION_PREFIX = ACTION_PREFIX + "action.";
	private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
	private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
	private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
	private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

	// Extras for the Intent that starts this service, specifying the work to be done
	private static final String EXTRA_PREFIX = "com.sylavia.songs.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. This default is used only when a load intent has no
	 * max-age extra; createLoadIntent always sets one.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hrs in ms

	// Playlist manager prefs
	private static final String PREFS_FILE =
			"com.sylavia.songs.Audio629643.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Playlist that was most recently loaded, expanded or set
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	// Set when a cancel action is received
	private volatile boolean cancelled;
	
	// Status of most recent activity
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio629643_PlaylistManager() {
		super("Audio629643_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context,
				Audio629643_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a saved file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Try loading with PlaylistLoader and building new playlist
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader is cancelled or saving, null is returned and this method does not
				// change the status.
				if (!playlistLoader.isCancelled() && !playlistLoader.isSaving()) {
					long fileAge = currentTimeMillis - playlistLoader.lastModified;
					// && binds tighter than ||. With a positive limit the age must fall in [0,
					// limit]. With a limit of 86,400,000, a file modified 90,000,000 ms ago is
					// STALE. A modification time in the future gives a negative age, which is
					// STALE too.
					if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notified before onHandleIntent publishes currentPlaylist and broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is its
				// subclass and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	
	
	/**
	 * Static, so the playlist outlives a stopped service and is shared with callers in the same
	 * process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
		// With a null playlist or a null or empty filename, nothing is written. ERROR_SAVING is
		// broadcast with whatever filename was given.
		if (playlistToSave == null || filenameToSaveTo == null ||
				"".equals(filenameToSaveTo)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filenameToSaveTo);
				// If didn't return with exception then save was successful
				setStatus(PlaylistStatus.SAVED);
				// Reached only when save() returned without throwing.
				broadcastPlaylistSaved(filenameToSaveTo);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filenameToSaveTo, null);
			}
		}	
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Status is also kept in shared prefs so it can be read through readStatus()
		status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_INTENT_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must run before every call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);					
	}
	
	private void broadcastPlaylistSaved(String filenameToSaveTo) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filenameToSaveTo);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatusPref(String prefKey, PlaylistStatus status) {
		// Statuses are kept in shared prefs so other components can check them
	    SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
	            Context.MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(prefKey, status.name());
		    	// commit() writes synchronously, so readStatus() elsewhere sees the new value as
		    	// soon as setStatus returns. Only the worker thread waits for the write.
		    	editor.commit();		
		    }
	    }
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
        		PREFS_FILE, Context.MODE_PRIVATE);
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    // valueOf throws IllegalArgumentException for a stored name that matches no constant.
	    // Renaming a PlaylistStatus constant therefore breaks values already stored.
	    if (prefs != null && prefs.contains(PREF_STATUS)) {
		    status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
		    		PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the preference rather than the status field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so the write can finish.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			// Still loading: tell loader to stop (status is left unchanged)
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isStarted())) {
			// Still expanding: tell expander to stop (status is left unchanged)
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist =
						loadPlaylist(filename, maxAge);
				// A load is reported as loaded or not loaded only when no cancel has arrived, the
				// loader is not cancelled and no expander is cancelled. Every other case ends as
				// CANCELLED_LOADING.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
					// Load was not cancelled
					if (playlist != null) {
						// Load succeeded
						if (playlist != null) {
							// Playlist was loaded
							Intent responseIntent = new Intent();
							responseIntent.setAction(
									BROADCAST_INTENT_ACTION_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist()
							// get this playlist.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(responseIntent);					
						}
					} else {
						// Playlist was not loaded
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the loader returned without building.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(responseIntent);					
					}
					return;
				} else {
					// Load was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a setCurrentPlaylist() call during expansion
				// does not change what is expanded here.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// There is a playlist in memory
					// Get current playlist ID in case there's an error and result is null
					String currentPlaylistId = playlistToExpand.id;
					// Get expansion info from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// Expand the playlist (unless already cancelled)
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// Expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.source);
							if (playlistExpander != null) {
								// Read the expansion data from string array resources
								String[] expandedFiles = r.getStringArray(filesResId);
								String[] expandedTitles = r.getStringArray(titlesResId);
								String[] expandedDescriptions = r.getStringArray(descriptionsResId); 
								String[] expandedTrackTypes = r.getStringArray(trackTypesResId);
								// Give the expander the original playlist's contents
								playlistExpander.files = playlistToExpand.files;
								playlistExpander.titles = playlistToExpand.titles;
								playlistExpander.descriptions = playlistToExpand.descriptions;
								playlistExpander.trackTypes = playlistToExpand.trackTypes;

								// Get the expanded playlist
								expandedPlaylist = playlistExpander.expand(expandedFiles,
										expandedTitles, expandedDescriptions, expandedTrackTypes).build();
							}
						}
					}
	
					// Could've taken a while to expand, so query to see if cancelled
					// while working
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Checked after expand(), so a cancel that arrived mid-expansion wins over
						// a non-null result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						// Expansion succeeded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(
									BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						// Runs after the expanded broadcast. The final status becomes SAVED or
						// ERROR_SAVING instead of EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, expandedFilename); 
						}
						return;
					} else {
						// Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
				} else {
					// No playlist in memory
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}	
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filenameToSaveTo);
				return;
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand -- nothing to do here
			}
		}
	}
	
	/**
	 * Runs on the main thread as each start request arrives, ahead of the worker queue, so a
	 * cancel reaches work already running. The queued CANCEL intent itself does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stop any work in progress when a cancel action arrives
		if (intent != null &&
				INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset to false, so every later load or expand handled by this instance reports
			// as cancelled.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// With no start ID, the stop ignores pending start requests.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
