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
 * The Audio629634_PlaylistManager class manages loading, expanding and saving of playlists.
 */
public class Audio629634_PlaylistManager extends IntentService {
  /**
   * Held statically so every instance of the service and every caller in the process share one
   * current playlist.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * The actions and broadcasts use this prefix; the intent extras use the shorter
   * "com.sylavia.songs.PlaylistManager." prefix.
   */
  public static String getActionPrefix() {
    return "com.sylavia.songs.Audio629634.PlaylistManager.";
  }
  
  private LocalBroadcastManager broadcastManager;
  /**
   * Loader of the current load or save operation. It is volatile because it is cancelled
   * from the main thread while the work runs in the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Expander of the current expand operation. It is volatile for the same reason as the loader.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set when a CANCEL request has been received.
   */
  private volatile boolean cancelled;
  
  /**
   * Always change this through setStatus, which also saves it to the preferences that the static
   * status queries read.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio629634_PlaylistManager() {
    super("Audio629634_PlaylistManager");
  }
  
  /**
   * Convenience method for creating an Intent for the LOAD action. The playlist is loaded
   * regardless of its age.
   * 
   * @param context
   * @param filename the playlist file to load
   * @return the LOAD intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent =  new Intent("com.sylavia.songs.Audio629634.PlaylistManager.action.LOAD", 
                                null,
                                context,
                                Audio629634_PlaylistManager.class); 
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns the age check off. A LOAD intent without this extra falls back to
    // 24 hours (86400000 ms).
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",  0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failed open
   * sets ERROR_LOADING; a cancelled one does not change the status, so it stays LOADING.
   */
  private final Playlist loadPlaylist(String filename, long maxAge) {
    Playlist pl = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // For example, a timestamp 1000 ms ahead of now gives an age of -1000, which counts as
          // stale whenever maxAge > 0.
          long age = now - loader.lastModified;            
          // A positive maximum age rejects playlists that are too old or dated in the future
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            pl = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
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
    return pl;
  }
  
  /**
   * Reads the last saved status, or UNKNOWN if none has been saved yet. valueOf throws if the
   * stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.sylavia.songs.Audio629634.PlaylistManager",
                                                           Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Used to implement the SAVE action. Saves the playlist given as parameter to disk as 
   * <i>filename</i>. It is also used to save a playlist right after expanding it.
   * 
   * @param pl the playlist to save
   * @param filename the filename to save the playlist in
   */
  private void savePlaylist(Playlist pl, String filename) {
    // Invalid input is reported as ERROR_SAVING. A null filename is then left out of the
    // broadcast.
    if (pl == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so that CANCEL and onDestroy reach the running save.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * The status is written to the preferences before this returns, so broadcasts sent afterwards
   * match what getStatus reads.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", this.status);
  }
  
  /**
   * Broadcasts the outcome of the SAVE action.
   * 
   * @param filename
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);  
  }

  /**
   * Stores a status value in the preferences.
   * 
   * @param pref the preference key
   * @param value the status to store
   */
  private void saveStatus(String pref, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.sylavia.songs.Audio629634.PlaylistManager",
                                                   Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(pref, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Broadcasts the current status as an error, with the filename and playlist id if known.
   * 
   * @param filename
   * @param playlistId
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This takes the current field, so callers must call setStatus before broadcastError.
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader is not cancelled while SAVING, so a save in progress runs to the end. The expander
    // is cancelled in every state.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
      }
    }    
    if (expander != null) {
      if (expander.isDone() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  /**
   * Handles the LOAD, EXPAND and SAVE actions in the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.sylavia.songs.Audio629634.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
        final long maxAge = intent.getLongExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                                86400000L);
        Playlist pl = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          pl = loadPlaylist(filename, maxAge);
          // Report a cancellation of the service, the loader or the expander
          if (cancelled || 
              (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null); 
          } else if (pl != null) {
            if (pl != null) {
              Intent recast = new Intent();
              recast.setAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_LOADED");
              recast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers can read the new playlist through
              // getCurrentPlaylist.
              currentPlaylist = pl;
              recast.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
              recast.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", pl.id);
              broadcastManager.sendBroadcast(recast);
            }
          } else {
            Intent recast = new Intent();
            recast.setAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            recast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            recast.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", status.name());
            recast.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(recast);
          }
        }
      } else if ("com.sylavia.songs.Audio629634.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = null;
        Playlist oldPl = currentPlaylist;
        String plId = null;
        if (oldPl == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          plId = oldPl.id;
          // All four resource extras must be set. A missing one gives id 0, and getStringArray
          // throws Resources.NotFoundException for it, which is not caught here.
          int itemNamesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", 0);
          int trackTitlesResId = 
            intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
          int trackDescriptionsResId = 
            intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = 
            intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. savePlaylist then reports it as ERROR_SAVING.
          boolean doSaveAfterExpanding = 
            !("".equals(filename)) &&
            intent.getBooleanExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // The flag is read only once, before expanding. A cancel that comes later is seen
          // through expander.isCancelled.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPl.id);
            return;
          } else {
            if (oldPl != null) {
              Resources res = getResources();
              // The track properties are read from string array resources
              if (res != null) {                                       
                expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
                if (expander != null) {
                  String[] labels = res.getStringArray(itemNamesResId);             
                  String[] trackTitles = res.getStringArray(trackTitlesResId);
                  String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.artist = oldPl.artist;                                          
                  expander.genre = oldPl.genre;
                  expander.album = oldPl.album;
                  expander.year = oldPl.year;
                  pl = expander.expand(labels, trackTitles, trackDescriptions, trackTypes).build();
                }
              }
            }
          }
          // A cancelled expander wins over a built playlist, and the result is thrown away.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPl.id);
          } else {
            if (pl != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService gets the expanded playlist.
              AudioService.onPlaylistExpanded(pl);
              if (pl != null) {
                Intent recast = new Intent();
                recast.setAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                recast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = pl;
                recast.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                broadcastManager.sendBroadcast(recast);
              }
              // The save runs after the EXPANDED broadcast, so the status goes on to SAVING and
              // then to SAVED or ERROR_SAVING.
              if (doSaveAfterExpanding) {
                savePlaylist(pl, filename);
              } 
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, plId);
            }
          }
        }        
      } else if ("com.sylavia.songs.Audio629634.PlaylistManager.action.SAVE".equals(action)) {
        // Set before validation, so even an invalid filename goes through SAVING on its way to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.sylavia.songs.Audio629634.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }        
    }  
  }

  
  /**
   * Runs on the main thread before the intent is queued. A CANCEL therefore reaches the running
   * work at once instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.sylavia.songs.Audio629634.PlaylistManager.action.CANCEL".equals(action)) {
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
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
