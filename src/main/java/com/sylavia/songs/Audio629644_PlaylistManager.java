/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in an
 * instance field and also in private SharedPreferences, so the static readStatus helpers can
 * report progress to components that hold no reference to the service. The loaded playlist lives
 * in a static field shared across requests: a load sets it, an expand reads it and replaces it
 * with the expanded result, and a save writes it out. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader or expander the worker is using at
 * that moment.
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

public class Audio629644_PlaylistManager extends IntentService {

    // ACTIONS:
    private static final String ACTION_PREFIX = "com.sylavia.songs.Audio629644.PlaylistManager.";
    /**
     * Intent actions dispatched by onHandleIntent; they all start with the prefix that
     * getActionPrefix exposes.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // BROADCAST ACTIONS:
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";


    // EXTRAS:
    private static final String EXTRA_PREFIX = "com.sylavia.songs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Ids of string-array resources that the expand step reads; a missing extra falls back to 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Age limit for a load in milliseconds. Zero or less turns the staleness check off, and a
     * missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // PlaylistStatus prefs:
    private static final String PREFS_NAME
            = "com.sylavia.songs.Audio629644.PlaylistManager";
    /**
     * Key under which the status enum's name is stored; readStatus turns it back into an enum with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy and sendErrorBroadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile so the main thread in onStartCommand and onDestroy sees the loader or expander the
     * worker created most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand sets this, to true. Nothing shown clears it, so it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled; // use to determine action to take


    ///////////////////////////////////////////////////////////////////////////
    // GET/SET													             //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Used to keep track of the current playlist.
     */
    private static Playlist currentPlaylist;


    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR												             //
    ///////////////////////////////////////////////////////////////////////////

    public Audio629644_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio629644_PlaylistManager");
    }


    ///////////////////////////////////////////////////////////////////////////
    // STATIC METHODS											             //
    ///////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        // Lets other classes build or match action strings that share this service's prefix.
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio629644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the file's age is never
        // checked.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force load
        return intent;
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a reference to a
     * running service. Returns UNKNOWN when no status was ever stored, and valueOf throws
     * IllegalArgumentException for a name that is not in the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * True only while a load or expand is in progress, as last recorded by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }


    ///////////////////////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS									                 //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds savePlaylist's loader, so it is left alone when the
        // status is SAVING.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        // The expander is cancelled when it is running or done, but not when it is merely created.
        if (expander != null && (expander.isRunning() || expander.isDone())) {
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
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 3600 * 1000 = 86,400,000, which fits in an int before it widens to long, so
                // the product does not overflow.
                final long oneDay = 24 * 3600 * 1000;
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        oneDay);
                // A null or empty name is rejected before any file access, and the error broadcast
                // carries the ERROR_LOADING status.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, or leaves
                // LOADING in place when the loader was cancelled.
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // A cancel can arrive while load runs, so any of the three cancel signals
                // overrides the result, even a playlist that loaded.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, the last also when the loader reported itself failed.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already set by an earlier load or by
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                Playlist playlist = null;

                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;

                    // The intent must carry all four array ids. Each one is passed straight to
                    // getStringArray, and the default of 0 names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving after the expand. A null name passes
                    // this test, and savePlaylist then sets ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the expander exists, so a cancel that came earlier skips all
                    // resource work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {

                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the current playlist's id and name and its
                                // existing track arrays, then expand gets the four resource arrays
                                // and build makes the new playlist.
                                expander
                                        = new Playlist.PlaylistExpander(
                                        currentPlaylist.id, currentPlaylist.name);
                                if (this.expander != null) {
                                    // Use files from resources.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    this.expander.files = currentPlaylist.files;
                                    this.expander.titles = currentPlaylist.titles;
                                    this.expander.descriptions = currentPlaylist.descriptions;
                                    this.expander.trackTypes = currentPlaylist.trackTypes;

                                    playlist = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }

                        }
                    }

                    // A cancel delivered during expand marks the expander, and that takes priority
                    // over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the expanded playlist before the broadcast and
                        // before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // playlist has new data
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // A save runs on this same request, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither a file name nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared at the moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent joins the worker queue, so a cancel can
        // reach work that is already running. The cancel intent is still queued by super, and
        // onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS										                 //
    ///////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        this.status = status;
        saveStatusToPrefs(PREFS_STATUS, status);
    }

    private void saveStatusToPrefs(String name, PlaylistStatus status) {
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }


    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // The new loader is stored in the field before load runs, so a cancel or onDestroy can
        // flag it while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // When the loader was only cancelled, the status stays LOADING, and onHandleIntent
                // reports the cancel.
                if (loader.isCancelled() || loader.isFailed()) {
                    // do not build
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: maxAge 86,400,000 and lastModified 90,000,000 ms before now gives
                    // loadAge 90,000,000, which is over the limit, so the status is STALE and null
                    // is returned. A negative age, from a timestamp in the future, is also stale.
                    long loadAge = now - loader.lastModified;
                    if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    private void savePlaylist(Playlist playlist,
                              final String fileName) {
        // Invalid input sets ERROR_SAVING and sends an error broadcast without touching the loader
        // field.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The loader field now wraps the playlist that is being saved, which is why onDestroy
        // checks for SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        }

    }

    private void sendSavedBroadcast(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so callers set the error or cancel status before
        // they call this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


}
