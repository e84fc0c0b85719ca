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

	Loads, expands and saves Playlists in a separate service called Audio629636_PlaylistManager.

*/

public class Audio629636_PlaylistManager extends IntentService {
	
	private static final String BASE_STRING =
		"com.sylavia.songs.Audio629636.PlaylistManager.";

	// Prefix shared by the extras keys
	private static final String EXTRA_BASE_STRING =
		"com.sylavia.songs.PlaylistManager.";
	
	/**
	 * Clients can use this prefix to recognise the actions and broadcasts of this service. Extras
	 * keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return BASE_STRING;
	}
	
	// Actions this service can handle
	private static final String ACTION_LOAD = BASE_STRING + "action.LOAD";
	private static final String ACTION_EXPAND = BASE_STRING + "action.EXPAND";
	private static final String ACTION_SAVE = BASE_STRING + "action.SAVE";
	private static final String ACTION_CANCEL = BASE_STRING + "action.CANCEL";
	
	// Messages broadcast by this service
	public static final String MSG_PLAYLIST_LOADED = BASE_STRING + "broadcast.PLAYLIST_LOADED";
	public static final String MSG_PLAYLIST_NOT_LOADED = BASE_STRING + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String MSG_PLAYLIST_SAVED = BASE_STRING + "broadcast.PLAYLIST_SAVED";
	public static final String MSG_PLAYLIST_EXPANDED = BASE_STRING + "broadcast.PLAYLIST_EXPANDED";
	public static final String MSG_ERROR = BASE_STRING + "broadcast.ERROR";

	// Keys for data returned by this service
	public static final String EXTRA_FILENAME = EXTRA_BASE_STRING + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_STRING + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE_STRING + "extra.STATUS";

	// Keys for bundled parameters sent to this service
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_BASE_STRING + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_STRING + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_STRING + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_STRING + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_STRING + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_BASE_STRING + "extra.SAVE_AFTER_EXPANDING";

	// Preferences where this service can store status info
	private static final String PREFS_NAME = "com.sylavia.songs.Audio629636.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// LocalBroadcastManager used to broadcast messages to clients
	private LocalBroadcastManager broadcastManager;
	
	/**

		The current PlaylistStatus of this service. It should always be reflected
		in SharedPreferences as well, which may be read at any time.

	*/
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is static so the playlist outlives each service instance, which stops once its queue
	 * empties. It also stays readable through getCurrentPlaylist from the same process.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * This is set in onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile. Nothing here resets it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
    public Audio629636_PlaylistManager() {

		super("Audio629636_PlaylistManager");

    }
	
	// Methods that return Intents to send to this service
	
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
								  Audio629636_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so any readable file is
		// returned.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**

		Sets the PlaylistStatus and stores it in SharedPreferences so that clients
		can read it. This method should be called whenever there is any change in
		status.

	*/
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatusPref(PREFS_KEY_STATUS, status);
	}

	/**

		Broadcasts that a Playlist has been loaded. Sends the filename from which
		the Playlist was loaded in the extras bundle, as well as an identifier for
		the loaded Playlist.

	*/
	
	private void broadcastPlaylistLoaded(String filename,
										 Playlist playlistLoaded) {
		
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(MSG_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is set before broadcasting so receivers calling getCurrentPlaylist already see the
		// loaded playlist.
		currentPlaylist = playlistLoaded;
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
		broadcastManager.sendBroadcast(loadedIntent);

	}

	/**

		Broadcasts a message saying that a Playlist was not able to be loaded. Sends
		PlaylistStatus as well as filename of file that should have been loaded in
		extras bundle.

	*/
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(MSG_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	/**

		Sends a message saying that the current Playlist has been saved.

	*/
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(MSG_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**

		Broadcasts a message saying that a Playlist has been expanded. Sends the
		identifier of the new Playlist in the extras bundle.

	*/
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(MSG_PLAYLIST_EXPANDED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(expandedIntent);
	}

	/**

		Broadcasts a message saying that an error has occurred. Also states the
		current PlaylistStatus, as well as any additional info, such as the filename
		that was attempted to be loaded from or saved to.

		@param filename If the error pertains to a file, the filename; optional param

		@param playlistId If the error pertains to a Playlist, the Playlist id;
		optional param

	*/
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(MSG_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**

		Writes a PlaylistStatus to SharedPreferences as a String under a unique key.
		The String should match the enum's name so it can be converted back to a
		PlaylistStatus.

		<p>If the SharedPreferences or its Editor can't be obtained, the method
		returns without writing.
	*/
	
	private void writeStatusPref(String statusKey, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(statusKey, status.name());
		// commit() writes synchronously, so the stored status is in place before the broadcast
		// that usually follows.
		editor.commit();

	}

	/**

		Tells how the Audio629636_PlaylistManager is doing currently, as the
		PlaylistStatus it last stored in SharedPreferences.

		@param context Context for fetching preferences

		@return Saved PlaylistStatus, or PlaylistStatus.UNKNOWN if none
*/
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		String statusString = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs == null) || (!prefs.contains(PREFS_KEY_STATUS)))
		{
			return savedStatus;
		}
		else
		{
			statusString = prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that names no constant.
			// writeStatusPref only stores enum names.
			savedStatus = PlaylistStatus.valueOf(statusString);
		}
		return savedStatus;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here, and also as busy in isBusy.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**

		Cancels a running load (unless saving) and a running expansion before the
		service is destroyed.

	*/
	
	@Override
	public void onDestroy()
	{
		// During SAVING the loader field holds the loader doing the write, so it is left alone to
		// let the write finish.
		if ((status != PlaylistStatus.SAVING) &&
			((loader != null) && (loader.isPending() || loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**

		On a cancel action, cancels load/expansion and stops the service.

	*/
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// IntentService handles intents one at a time on a worker thread, so a queued cancel would
		// only run after the current work. It is acted on here, on the main thread, instead.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**

		Handles the load, expand and save actions. Broadcasts the loaded, expanded
		or saved Playlist, or an error with the PlaylistStatus and, where known,
		the filename or Playlist id in extras.

	*/
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist pl = null;
	
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day: 1000*60*60*24 = 86,400,000
				// ms, which fits in an int before widening to long.
				long maxAgeMs
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 *
										  60 * 24);
				// A null or empty filename fails before any loader is created.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					pl = loadPlaylist(filename, maxAgeMs);
					// This is checked after loading, so a cancel that arrives mid-load wins over
					// whatever was loaded.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The reason (STALE, NOT_FOUND or ERROR_LOADING) is the
						// status set during loadPlaylist, and it is sent in EXTRA_STATUS.
						if (pl == null)
						{
							broadcastPlaylistNotLoaded(filename);
						}
						else
						{
							broadcastPlaylistLoaded(filename, pl);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local hides the static field. It keeps the playlist from before expansion.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylist.id;
				// All four array ids are required: 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
														   0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
														 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding
					= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
					(!("".equals(filename)));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}						
				else if (currentPlaylist == null) {
					pl = null;
				}
				else
				{
					Resources res = getResources();
					if (res == null)
					{
						pl = null;
					}
					else
					{
						expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.name);
						if (expander == null)
						{
							pl = null;
						}
						else
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Make sure playlist expander has all original
							// params
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.language = currentPlaylist.language;

							pl = expander.expand(files, titles, descriptions,
													 trackTypes).build();
						}
					}
				}
				// A cancel during expansion takes precedence over a playlist that was built.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(pl);
					
					if (pl != null)
					{
						broadcastPlaylistExpanded(pl);
					}

					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static current playlist, which is the expanded one after a
				// successful expansion. With none set, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Don't really need to do anything, onStartCommand takes care
				// of it
			}
		}
	}

	/**

		Loads a Playlist from the given file. If maxAgeMillis is positive and the
		loaded data is older than that, sets the STALE status and returns null;
		otherwise returns the loaded Playlist and sets the FRESH status. Errors
		are stored as the status and null is returned.

	*/
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return pl;

		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null. A failed one sets ERROR_LOADING; the caller
			// reports a cancelled one.
			if ((loader.isCancelled()) || (loader.isFailed()))
			{
				pl = null;
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				// This is the age in ms of the stored data. For example, with maxAgeMillis
				// 86,400,000 and a timestamp 90,000,000 ms ago, the result is STALE. A negative
				// age, meaning a timestamp in the future, is also STALE.
				long age = now - loader.lastModified;
				if ((maxAgeMillis > 0) && ((age < 0) ||
					(age > maxAgeMillis)))
				{

					setStatus(PlaylistStatus.STALE);
					pl = null;
				}
				else
				{
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}

			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is caught first because it is a subclass of IOException, which
			// gets ERROR_LOADING instead.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**

		Saves a given Playlist to the given file path and broadcasts that the
		Playlist has been saved, or broadcasts an error.

	*/
	
	private void savePlaylist(Playlist pl, String filename)
	{
		if ((pl == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. onDestroy relies on the SAVING status to avoid
		// cancelling this one.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null)
		{
			return;
		}							
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
}
