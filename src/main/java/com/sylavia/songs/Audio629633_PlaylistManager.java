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
 * Handles each request intent in turn on the IntentService worker thread. Status is also written
 * to shared preferences, so the static getStatus() helpers can read it from any component.
 */
public class Audio629633_PlaylistManager extends IntentService {
	/**
	 * Static, so every instance shares it and it outlives a stopped service within the process.
	 * Only a successful load or expansion, or setCurrentPlaylist(), replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand() and onDestroy() use them on the main
	 * thread while onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private static final String prefsName = "com.sylavia.songs.Audio629633.PlaylistManager";
	private LocalBroadcastManager broadcastManager;

	private static final String actionPrefix = "com.sylavia.songs.Audio629633.PlaylistManager.";
	// Extras use a prefix of their own:
	private static final String extraPrefix = "com.sylavia.songs.PlaylistManager.";
	
	// Actions handled by this service:
	
	// To load a playlist from an explicit filename:
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	// To expand a playlist:
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	// To cancel any running load or expand tasks:
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	// To save the current playlist to an explicit filename:
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	
	// Broadcasts sent by this service:
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	
	public Audio629633_PlaylistManager() {
		super( "Audio629633_PlaylistManager" );
	}

	/**
	 * A max age of 0 turns the age check off, so this load never ends as STALE.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio629633_PlaylistManager.class );
		intent.putExtra(Audio629633_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio629633_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Note that this is not guaranteed to return a reference to a playlist, only that it *can*.
	 * @param filename The playlist filename reference.
	 * @param maxAgeMillisecs The maximum age, in milliseconds, of any file to be loaded.
	 * If the file is older, then PlaylistStatus STALE will be set, and the playlist will not be loaded.
	 * Use a value <= 0 to skip the age check.
	 * @return A Playlist, or null if one could not be loaded. The status that is set tells a missing file,
	 * a file that was too old and other causes of failure apart.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			// Stored in the field before load(), so a cancel arriving meanwhile can mark this
			// loader as cancelled.
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Throws FileNotFoundException if appropriate:
				long loadStartTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A failed load sets ERROR_LOADING; a cancelled one leaves LOADING
				// for the caller's cancel check to replace.
				if (loader.isCancelled() || loader.isFailed())
				{
					if( loader.isFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long filesystemAgeMillisecs = loadStartTimeMillisecs - loader.lastModified;

				// Example: a load starting at 10,000 for a file modified at 4,000 gives an age of
				// 6,000. That is STALE with a max of 5,000 and loads with 0 or 6,000. A negative
				// age is STALE unless the check is off.
				if (maxAgeMillisecs <= 0 || (filesystemAgeMillisecs >= 0 && filesystemAgeMillisecs <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the stored value rather than the field, so it shows the last status set by any
	 * instance, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read our last saved status state:
		SharedPreferences settings = contextWrapper.getSharedPreferences( prefsName, 0);
		if( settings != null && settings.contains("STATUS")) {
			// The stored string must be a PlaylistStatus name; valueOf() throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf( settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		// Save it so that getStatus() can read it.
		saveStatus( "STATUS", status );
	}
	
	private void saveStatus( String key, PlaylistStatus status ) {
		SharedPreferences settings = getSharedPreferences( prefsName, 0);
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( key, status.name() );
				// commit() writes before returning, so getStatus() called after setStatus() sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void sendPlaylistSavedBroadcast( String filename ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * The status extra is read from the field at call time, so setStatus() must run before this
	 * call.
	 */
	private void sendErrorBroadcast( String filename, String playlist_id ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlist_id != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends as ERROR_SAVING without touching loader.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( playlist == null || filename == null || "".equals( filename )) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast( filename, null );
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast( filename );
				} catch( IOException ioe ) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast( filename, null );
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
    /**
     * The same loader field holds both load and save loaders, so the SAVING status is what keeps a
     * write from being cancelled here. Only work still started or running is cancelled.
     */
    @Override
    public void onDestroy() {
    	// A running save is not cancelled:
    	if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
    		loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    	}
    	if( expander != null && ( expander.isStarted() || expander.isRunning() ) ) {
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
				// O.K. to have null strings here:
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// which is one day.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ( 24 * 60 * 60 * 1000));
				if( filename == null || "".equals( filename )) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast( filename, null );
				} else {
					Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation takes priority over the result of the load.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() )) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast( filename, null );
					} else if( playlist != null ) {
						if( playlist != null ) {
							Intent i = new Intent();
							i.setAction( BROADCAST_PLAYLIST_LOADED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist changes only on this successful, uncancelled path; a
							// failed load keeps the previous playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( i );
						}
					} else {
	    				Intent i = new Intent();
	    				i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
	    				i.addCategory( Intent.CATEGORY_DEFAULT );
	    				// Holds the status left by loadPlaylist(): NOT_FOUND, STALE or
	    				// ERROR_LOADING.
	    				i.putExtra(EXTRA_STATUS, status.name());
	    				i.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast( i );
					}
				}
			} else if ( ACTION_EXPAND.equals(action)) {
				// Expand whatever is there, must be a playlist:
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the whole expansion works on one playlist even if
				// setCurrentPlaylist() runs meanwhile.
				final Playlist expandingPlaylist = currentPlaylist;
				if( expandingPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast( null, null );
				} else {
					String expandingPlaylistId = expandingPlaylist.id;
					// All four ids must name string-array resources. A missing extra leaves 0,
					// which getStringArray() rejects with Resources.NotFoundException.
					int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId );
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId );
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId );
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId );
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename other than "". A null filename passes this
					// test, and savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false ); 
					Playlist expandedPlaylist = null;

					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast( null, expandingPlaylist.id );
						return;
					} else if( expandingPlaylist != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							// Built from the id and name only, so the bases below must be copied
							// explicitly.
							expander = new Playlist.PlaylistExpander( expandingPlaylist.id, expandingPlaylist.name );
							if( expander != null ) {
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								// Carry the bases over to the expanded playlist:
								expander.generalBase = expandingPlaylist.generalBase;
								expander.lossBase = expandingPlaylist.lossBase;
								expander.hiBase = expandingPlaylist.hiBase;
								expander.otherBase = expandingPlaylist.otherBase;
								expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// Check again whether the expansion was cancelled:
					if( expander != null && expander.isCancelled() ) {
						// Reached when a cancel hit the expander during addTracks(). The expanded
						// result is dropped and currentPlaylist is kept.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast( null, expandingPlaylistId );
					} else if( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
	    				AudioService.onPlaylistExpanded(expandedPlaylist);
						if( expandedPlaylist != null ) {
							Intent i = new Intent();
							i.setAction( BROADCAST_PLAYLIST_EXPANDED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcastManager.sendBroadcast( i );
						}
						// The save overwrites the EXPANDED status with SAVING, then with SAVED or
						// ERROR_SAVING.
						if( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast( null, expandingPlaylistId );
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save whatever is there, must be a good playlist:
				setStatus(PlaylistStatus.SAVING);
				savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
	 * or expansion is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so any later load or expansion on this instance reports a cancelled
			// status.
			cancelled = true;
			if( loader != null ) {
				// Cancel the running loader:
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
			if( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent() does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
