/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which updates
 * the volatile status field and persists it to SharedPreferences, so other components can query
 * progress through the static readStatus, isLoading, isExpanding and isSaving helpers. The static
 * loadedPlaylist passes data between requests: a successful load sets it, an expand reads it and
 * replaces it with the expanded result, and a save writes whatever it holds. A cancel request is
 * handled in onStartCommand on the main thread, which flags the service and cancels the current
 * loader and expander while the worker may still be busy.
 */
package com.sylavia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio629637_PlaylistManager extends IntentService
{
	/**
	 * Name of the SharedPreferences file in which setStatus stores the status under the
	 * OPTION_STATUS key; readStatus reads it from the same file.
	 */
	public static final String PREFS = "com.sylavia.songs.Audio629637.PlaylistManager";
	public static final String OPTION_STATUS = "STATUS";
	public static final String EXTRA_PREFIX = "com.sylavia.songs.PlaylistManager.extra.";
	/**
	 * Status name attached to ERROR and NOT_LOADED broadcasts, so receivers can tell NOT_FOUND,
	 * STALE, ERROR_LOADING or a cancellation apart.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String OPTION_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String OPTION_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String OPTION_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String OPTION_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String OPTION_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String OPTION_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String OPTION_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String OPTION_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * LOAD, EXPAND, SAVE and CANCEL are incoming request actions; LOADED, NOT_LOADED, EXPANDED,
	 * SAVED and ERROR are outgoing broadcast actions sent through LocalBroadcastManager.
	 */
	public static final String ACTION_PREFIX = "com.sylavia.songs.Audio629637.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";	
	/**
	 * Static so it outlives this service instance, which IntentService destroys once its queue
	 * empties; a later EXPAND or SAVE request reads the playlist stored by an earlier LOAD.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Set only by an ACTION_CANCEL request in onStartCommand, and checked by the load and expand
	 * branches of onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	public Audio629637_PlaylistManager()
	{
		super("Audio629637_PlaylistManager");		
	}	

	/**
	 * Returns the playlist only when the read completes and the file is fresh enough, and then
	 * sets status to FRESH. Otherwise it returns null with status STALE, ERROR_LOADING or
	 * NOT_FOUND. A cancelled load leaves status unchanged, and the caller then records
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// The clock is read before the load starts, so the age is measured from the time
				// of the request.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.isFailed())
				{
					// Example: with the default maxAge of 86,400,000 ms and a file modified two
					// hours ago, age is 7,200,000, which is in range, so the result is FRESH. A
					// lastModified in the future gives a negative age, which counts as STALE
					// unless maxAge is 0 or less.
					long age = currentTime - playlistLoader.lastModified;
					if (maxAge <= 0 ||
							(age >= 0 && age <= maxAge))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it and
						// broadcasts ACTION_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning inside the try means only the two catch paths reach
				// setStatus(newStatus) below.
				return playlist;
			}
			catch (java.io.FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		if (prefs != null
				&& prefs.contains(OPTION_STATUS))
		{
			String statusName = prefs.getString(OPTION_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Sets maxAge to 0, which turns off the age check in loadPlaylist, so any file that is read
	 * successfully counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio629637_PlaylistManager.class);
		intent.putExtra(OPTION_PLAYLIST_FILENAME, filename);
		intent.putExtra(Audio629637_PlaylistManager.OPTION_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything. Otherwise the playlist is wrapped in a new loader and saved,
	 * ending in SAVED plus ACTION_SAVED, or in ERROR_SAVING plus ACTION_ERROR on IOException. The
	 * new loader replaces playlistLoader, which onDestroy leaves alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist == null ||
				filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}
		try
		{
			playlistLoader.save(this, filename);
			success = true;
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (java.io.IOException e)
		{
			e.printStackTrace();
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field and the persisted value in step, so readStatus in other components
	 * agrees with what this service sends in EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(OPTION_STATUS, status);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(OPTION_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String option, PlaylistStatus status)
	{		
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(option, status.name());
				// commit writes synchronously; here it runs on the worker thread for requests
				// handled in onHandleIntent.
				prefEditor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so each caller sets the new status before calling
	 * this method.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(OPTION_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(OPTION_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Check if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if a playlist is being loaded.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here, and isSaving counts it as saving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if a playlist is being saved.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any onHandleIntent call, because every broadcast helper uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Saving is not cancelled
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel loading
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				// Sets the loader state directly. After loadPlaylist returns, onHandleIntent
				// checks isCancelled() and reports CANCELLED_LOADING.
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null
				&& (playlistExpander.isStarted() || playlistExpander.isRunning()))
		{
			// Cancel expanding
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here on the main thread before the intent is queued, so it can reach an
			// operation the worker is already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action))
			{
				// Attempt to cancel the active operation
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stop the Service
				stopSelf();
			}
		}
		// The cancel intent is still queued, and later reaches the empty ACTION_CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Load a playlist
			if (ACTION_LOAD.equals(action))
			{
				// Persisted first, so isLoading returns true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(OPTION_PLAYLIST_FILENAME);
				// When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, which
				// is one day.
				long maxAge = intent.getLongExtra(OPTION_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				String playlistId = null;
				if (filename == null ||
						"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, playlistId);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result. A playlist that finished loading
				// after a cancel is reported as CANCELLED_LOADING and is not stored in
				// loadedPlaylist.
				if (cancelled
						|| (playlistLoader != null
						&& playlistLoader.isCancelled())
						|| (playlistExpander != null
						&& playlistExpander.isCancelled()))
				{
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, playlistId);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getLoadedPlaylist
						// gets this playlist.
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(OPTION_PLAYLIST_FILENAME, filename);
						broadcastIntent.putExtra(OPTION_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist,
					// and tells receivers why no playlist came back.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(OPTION_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// Expand a playlist
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the last playlist stored by a load or expand. If none is stored, the
				// request ends with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean save = false;
				Playlist expandedPlaylist = null;

				boolean canExpand = true;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;		
					// A missing resource-id extra yields 0, which Resources.getStringArray rejects
					// with Resources.NotFoundException.
					filesResId = intent.getIntExtra(
							OPTION_FILES_RES_ID,
							0);
					titlesResId = intent.getIntExtra(
							OPTION_TITLES_RES_ID,
							0);
					descriptionsResId = intent.getIntExtra(
							OPTION_DESCRIPTIONS_RES_ID,
							0);
					trackTypesResId = intent.getIntExtra(
							OPTION_TRACK_TYPES_RES_ID,
							0);
					filename = intent.getStringExtra(OPTION_PLAYLIST_FILENAME);
					// A null filename passes this test, so save can be true with a null name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra(OPTION_SAVE_AFTER_EXPANDING, false);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				// Clearing canExpand skips the expansion and also keeps the final else branch from
				// sending a second error broadcast.
				if (cancelled)
				{
					canExpand = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
				}
				
				if (canExpand)
				{
					if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] itemFiles = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The header fields come from the loaded playlist, and the items
								// come from the four resource arrays passed to expand.
								playlistExpander.summary = playlist.summary;
								playlistExpander.author = playlist.author;
								playlistExpander.imagePath = playlist.imagePath;
								playlistExpander.rootPath = playlist.rootPath;								
								expandedPlaylist = playlistExpander.expand(itemFiles,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}
				}
				// Covers a cancel that arrives while expand is running, even though canExpand was
				// still true.
				if ((playlistExpander != null && playlistExpander.isCancelled()))
				{
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. It also replaces loadedPlaylist
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getLoadedPlaylist
						// gets the expanded playlist.
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(OPTION_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so status goes from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else if (canExpand)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			// Save a playlist
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(OPTION_PLAYLIST_FILENAME);
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist(); 
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
