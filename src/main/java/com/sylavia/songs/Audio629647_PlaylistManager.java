/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with each request chosen by the action of the incoming Intent. A load reads a playlist
 * file and keeps the result in a static field, an expand builds a larger playlist from that held
 * playlist plus string-array resources, and a save writes the held playlist to a file. Every step
 * records a PlaylistStatus both in the instance and in SharedPreferences, so the static status
 * queries work without a running service. Results and failures go out as local broadcasts. A
 * cancel request is acted on in onStartCommand on the main thread, which is why the shared fields
 * are volatile.
 */
package com.sylavia.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629647_PlaylistManager extends IntentService 
{
  /**
   * Action names, the broadcast names and the preferences file name are all built from this
   * prefix, so changing it changes every one of them.
   */
  private static final String ACTION_PREFIX = "com.sylavia.songs.Audio629647.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  private static final String EXTRA_PREFIX = "com.sylavia.songs.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Zero or less turns the age check in loadPlaylist off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  /**
   * The action prefix without its trailing dot, so the preferences file is
   * "com.sylavia.songs.Audio629647.PlaylistManager".
   */
  private static final String PREFERENCES_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

  private final static String PREFERENCES_STATUS_KEY = "STATUS";
  
  /**
   * Set only by a cancel request in onStartCommand and never cleared, so later load and expand
   * requests handled by the same instance report as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
  /**
   * Static so it outlives a single service instance; a load or a successful expand replaces it,
   * and expand and save both read it.
   */
  private static Playlist loadedPlaylist = null;

  
  public Audio629647_PlaylistManager()
  {
    super("Audio629647_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio629647_PlaylistManager.class);
    // Passed extras: the playlist file name, and the maximum age of the stored playlist in
    // milliseconds (0 disables the age check).
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // The 0 overrides the one-day default read in onHandleIntent, so playlists started through
    // this method are never rejected as stale.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return loadIntent;
  }
  
  /**
   * Returns null whenever the playlist is not usable, with the reason left in status:
   * ERROR_LOADING, NOT_FOUND, STALE or, on cancel, still LOADING for the caller to change.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null)
    	return playlist;
    
    try 
    {
      // Taken before the load so that the time spent reading the file does not count toward the
      // age.
      long startMillisecs = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      
      // check if we cancelled
      if (playlistLoader.isFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      // The loader's cancelled state can be set from onStartCommand or onDestroy while load runs
      // on the worker thread.
      if (playlistLoader.isCancelled() || playlistLoader.isFailed())
    	  return playlist;
      
      // check if it's too long since we last loaded the playlist
      long ageMillisecs = startMillisecs - playlistLoader.lastModified;
      if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      
      playlist = playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      
      // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
      AudioService.onPlaylistLoaded(playlist);
    } 
    catch (FileNotFoundException e) 
    {
    	setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) 
    {
    	e.printStackTrace();
    	setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }

  /**
   * Reads the status last stored by persistStatus, so any component with a context can check it
   * without binding. With no stored value the result is UNKNOWN; a stored string that names no
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(PREFERENCES_STATUS_KEY))
      {
        String preference = prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(preference);
      }
    }
    
    return result;
  }

  public static String getActionPrefix()
  {
	  return ACTION_PREFIX;
  }
  
  
  static void setLoadedPlaylist(Playlist playlist)
  {
	  loadedPlaylist = playlist;
  }
  
  static Playlist getLoadedPlaylist()
  {
	  return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper context)
  {
	PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading and, in isSaving, also as saving, because an expand can end in a
    // save.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSaving(ContextWrapper context)
  {
	PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }
  
  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right after setStatus returns
        // already sees the new value.
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Keeps the in-memory copy, which the broadcasts read, and the stored copy in step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus(PREFERENCES_STATUS_KEY, status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so receivers can tell which kind of failure happened.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast
   * instead of an attempt to write.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // Replaces the field that onStartCommand and onDestroy use for cancelling, so the loader from
    // an earlier load no longer receives cancels.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null)
      return;
    
    try
    {
      playlistLoader.save(this, filename);
      
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      e.printStackTrace();
      broadcastError(filename, null);
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // onCreate runs before any intent is handled, so every broadcast helper can rely on this
    // field.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Cancel any load or expand in progress.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
      playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) 
  {
    if (intent != null) 
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) 
      {
        // Set before the filename check so that isLoading reports true while the request runs.
        setStatus(PlaylistStatus.LOADING);
        
        // get extras (see comment at createLoadIntent above for the extras which are
        // passed in)
        //
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the maximum age defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000
        // ms.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        
        // did we cancel the load?
        if (cancelled
            || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        // no? ok we need to get word out on whether we succeeded or failed
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedBroadcastIntent = new Intent();
            loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the one later expand and save requests work on.
            loadedPlaylist = playlist;
            loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
            loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            broadcastManager.sendBroadcast(loadedBroadcastIntent);
          }
        }
        // Failed to load
        else
        {
          // The status from loadPlaylist (for example STALE or NOT_FOUND) goes out with the
          // broadcast, so receivers can decide whether to retry.
          Intent notLoadedBroadcastIntent = new Intent();
          notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
          
          broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
        }
      }
      // Expand the given playlist
      else if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);

        // get extras
        //
        Playlist playlist = null;
        // An expand works only on a playlist held from an earlier load or expand; with none, it
        // fails at once.
        Playlist sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String sourcePlaylistId = sourcePlaylist.id; // for the error broadcasts
        // A missing resource id extra becomes 0, which is passed to getStringArray unchanged.
        final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns the save off; a null filename still follows the extra and then
        // ends in ERROR_SAVING inside savePlaylist.
        final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        
        // cancelled while we were in the IntentService queue?
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        
        // the string arrays for the expanded tracks come from resources
        Resources r = sourcePlaylist != null ? getResources() : null;
        if (r != null)
        {
        	playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
        	if (playlistExpander != null)
        	{
        		String[] playlistFiles = r.getStringArray(playlistFilesResId);
        		String[] playlistTitles = r.getStringArray(playlistTitlesResId);
        		String[] playlistDescriptions = r.getStringArray(playlistDescriptionsResId);
        		String[] playlistTrackTypes = r.getStringArray(playlistTrackTypesResId);
        		
        		// The expander takes the source playlist's details, extras, metadata and
        		// properties, so the expanded playlist keeps them.
        		playlistExpander.details = sourcePlaylist.details;
        		playlistExpander.extras = sourcePlaylist.extras;
        		playlistExpander.metadata = sourcePlaylist.metadata;
        		playlistExpander.properties = sourcePlaylist.properties;
        		
        		playlist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
        	}
        }

      	// Only the expander's own state is checked here; a cancel that set only the flag after the
      	// queue check is not seen at this point.
      	if ((playlistExpander != null) && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        }
        // no? ok we need to get word out on whether we succeeded or failed
        else if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Passes the expanded playlist, not the source one.
          AudioService.onPlaylistExpanded(playlist);
          
          if (playlist != null)
          {
            Intent expandedBroadcastIntent = new Intent();
            expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source, so a later save or expand uses the
            // expanded one.
            loadedPlaylist = playlist;
            expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            broadcastManager.sendBroadcast(expandedBroadcastIntent);
          }
          
          // Save after expanding (if we have the extra for it and if we've expanded at all)
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourcePlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whichever playlist is held, the loaded one or the expanded one, whichever came
        // last.
        savePlaylist(loadedPlaylist, filename);
      }
      // Cancelling is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // This runs on the main thread, so the flag and the worker states change while
      // onHandleIntent may still be running.
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      
      // Stop the service
      stopSelf();
    }
    
    // The cancel intent is still queued here, which is why onHandleIntent needs an empty branch
    // for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
