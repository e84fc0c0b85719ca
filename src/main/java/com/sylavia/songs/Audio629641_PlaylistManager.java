/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on in onStartCommand so it can reach a request that is already
 * running. Each step records its progress with setStatus, which writes both the volatile status
 * field and the "STATUS" key in shared preferences, so readStatus and the is… helpers can query
 * progress from other components. Results go out as local broadcasts carrying the status name,
 * file name or playlist id. A successful load or expand replaces the static loadedPlaylist, which
 * EXPAND and SAVE read, so those requests fail with an error status unless a playlist was loaded
 * first.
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

/**
 * Loads and parses a playlist file.  Saves files and expands templates.
 */
public class Audio629641_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save; onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service; broadcastLoadedPlaylist,
     * broadcastExpandedPlaylist and setLoadedPlaylist write it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Obtained in onCreate, so broadcasts sent from this service reach only receivers in this app.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio629641_PlaylistManager() {
        super("Audio629641_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAgeMillis > 0; an intent without this extra gets the 86400000 ms (24 h) default instead.
     */
    static Intent createLoadIntent(Context c, String playlistFileName) {
        Intent intent = new Intent("com.sylavia.songs.Audio629641.PlaylistManager.action.LOAD", null, c, Audio629641_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when load left the loader
     * cancelled or failed. A failed loader sets ERROR_LOADING; a cancelled one leaves LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a file modified two days earlier,
                    // age is 172800000, which exceeds the limit, so the status is STALE and null
                    // is returned; a negative age means a modification time after now, which also
                    // counts as stale.
                    long age = now - loader.lastModified;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; putStatus stores name(), so valueOf
     * maps the stored string back to the same constant. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = null;
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        settings = context.getSharedPreferences("com.sylavia.songs.Audio629641.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            savedStatus = Enum.valueOf(PlaylistStatus.class, settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Shared by the action and broadcast strings here, but not by the extra keys, which start with
     * "com.sylavia.songs.PlaylistManager.".
     */
    public static String getActionPrefix() {
        return "com.sylavia.songs.Audio629641.PlaylistManager.";
    }

    /**
     * @return loaded playlist; possibly null
     */
    static Playlist getLoadedPlaylist() {
        return Audio629641_PlaylistManager.loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio629641_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Reads the saved status, which can be left over from an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left alone; a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sylavia.songs.Audio629641.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the caller did not set a max age.
                final long maxAgeMillis = intent.getLongExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist = null;
                // An empty or missing name is reported at once, and the error broadcast carries no
                // file name when it was null.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // loadPlaylist leaves the status at LOADING when its loader was cancelled, and
                    // this replaces it with CANCELLED_LOADING; the expander test also catches an
                    // expander cancelled earlier in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        // When nothing is cancelled, status is STALE, NOT_FOUND or ERROR_LOADING.
                        if (loadedPlaylist == null) {
                            // Carries the status so receivers can tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            // This also stores the playlist in the static field that EXPAND and
                            // SAVE use.
                            broadcastLoadedPlaylist(playlistFileName, loadedPlaylist);
                        }
                    }
                }
            } else if ("com.sylavia.songs.Audio629641.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist loadedPlaylist = Audio629641_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    // Kept in a local so the error broadcasts below can name the playlist.
                    String loadedPlaylistId = loadedPlaylist.id;
                    // All four ids are needed: each is passed to getStringArray, which throws
                    // Resources.NotFoundException for an id it cannot find, and the default is 0.
                    int filesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
                    // A missing (null) file name passes this test, but savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(expandedFilename) && intent.getBooleanExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrives before expansion stops the request here without
                    // building a playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.directory);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                // The loaded playlist's lists are handed to the expander before
                                // expand and build.
                                expander.files = loadedPlaylist.files;
                                expander.descriptions = loadedPlaylist.descriptions;
                                expander.titles = loadedPlaylist.titles;
                                expander.types = loadedPlaylist.types;
                                // expand takes the four resource arrays, and build on its result
                                // produces the new playlist.
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion wins over a
                    // finished result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: status EXPANDED, AudioService notified, broadcast (which
                            // replaces the static playlist), then an optional save that moves the
                            // status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastExpandedPlaylist(expandedPlaylist);
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, expandedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    // With no loaded playlist, the error names neither a file nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.sylavia.songs.Audio629641.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is currently stored; a null playlist or an empty name
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = Audio629641_PlaylistManager.loadedPlaylist;
                String savedFilename = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, savedFilename);
            } else if ("com.sylavia.songs.Audio629641.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this can cancel
        // work that onHandleIntent is doing; the CANCEL intent is still queued by super, and its
        // handler does nothing.
        if (intent != null && "com.sylavia.songs.Audio629641.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Every status change goes through here so that the field and the saved value stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }
    
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences("com.sylavia.songs.Audio629641.PlaylistManager", 0);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so CANCEL acts on the save;
     * onDestroy skips it while the status is SAVING. An IOException leaves saved false, which ends
     * in ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(Playlist playlistToSave, String saveFilename) {
        boolean saved = false;
        if (playlistToSave != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFilename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * Tells interested clients that a playlist has been loaded successfully.
     * 
     * @param playlistFileName the playlist file loaded
     * @param loadedPlaylist the playlist loaded
     */
    private void broadcastLoadedPlaylist(String playlistFileName, Playlist loadedPlaylist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", playlistFileName);
        loadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        // Stored before sending, so receivers that call getLoadedPlaylist get the new playlist.
        Audio629641_PlaylistManager.loadedPlaylist = loadedPlaylist;
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Broadcasts an error together with the current status.
     * 
     * @param filename used if the error is unrelated to the loaded playlist
     * @param playlistId used if the error is related to the loaded playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the one set just before each call, so receivers learn which step
        // failed.
        errorIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Tells interested clients that a playlist has been expanded successfully.
     * 
     * @param expandedPlaylist the playlist expanded
     */
    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        // Stored before sending, so the expanded playlist becomes the one that later EXPAND and
        // SAVE requests use.
        Audio629641_PlaylistManager.loadedPlaylist = expandedPlaylist;
        broadcastManager.sendBroadcast(expandedIntent);
    }
}
