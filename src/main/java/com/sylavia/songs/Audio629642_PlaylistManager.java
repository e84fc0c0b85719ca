/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus twice,
 * in the volatile status field and in private SharedPreferences under "STATUS", so the static
 * readStatus helpers can query progress from any ContextWrapper. A load stores its result in the
 * static currentPlaylist. An expand reads that playlist, builds a new one from string-array
 * resources and replaces it, and a save writes it to a file, so expand and save need an earlier
 * load or setCurrentPlaylist. Cancelling is done in onStartCommand on the main thread, which sets
 * flags that the worker checks once loading or expanding returns.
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

public class Audio629642_PlaylistManager extends IntentService {

    /*
     * Constants used to identify intent actions and extras
     */
    private static final String ACTION_PREFIX =
            "com.sylavia.songs.Audio629642.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS" and readStatus reads it back.
     */
    private static final String PREFERENCES_NAME =
            "com.sylavia.songs.Audio629642.PlaylistManager";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Extras use this separate prefix, which lacks the Audio629642 segment of ACTION_PREFIX, so
     * senders and receivers must use these constants rather than building names from the action
     * prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.sylavia.songs.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * createLoadIntent puts 0 here, which turns off the age check; a load intent without this
     * extra gets 86400000 ms, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that expand reads; any missing one is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Asks expand to save its result under EXTRA_FILENAME; it is ignored when that filename is
     * empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions. Internal only.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras passed in broadcast intents.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance; load and expand write it, expand and save
     * read it, and the static accessors expose it to other classes.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts take their EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both are replaced by each load, expand or save, and onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once true it stays true for this instance, so each later load
     * ends as CANCELLED_LOADING and each later expand with a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an Intent to load the playlist.
     *
     * @param context  the Context used to construct the Intent.
     * @param filename the filename of the playlist to be loaded.
     * @return the Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes load accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio629642_PlaylistManager() {
        super("Audio629642_PlaylistManager");
    }

    /*
     * Loads the playlist from the given file. A positive maxAgeMillis rejects playlists older
     * than that age as stale.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        // Stored in the field before loading starts so that a cancel arriving on the main thread
        // can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            PlaylistStatus status;
            try {
                long now = System.currentTimeMillis();
                // now is taken before load(), so time spent opening does not count toward the
                // playlist's age.
                loader.load(this, filename);

                // Only a loader that has neither been cancelled nor failed is read. Otherwise null
                // is returned; a failed loader sets ERROR_LOADING, a cancelled one leaves the
                // status unchanged.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: now 90,000,000 and lastModified 10,000,000 give elapsed 80,000,000,
                    // within a one-day limit of 86,400,000, so the playlist is FRESH; with
                    // lastModified 1,000,000 elapsed is 89,000,000, the status is STALE and null
                    // is returned. A negative elapsed, a file time after now, is also STALE unless
                    // the limit is zero or less.
                    long elapsed = now - loader.lastModified;
                    if ((maxAgeMillis <= 0) || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                // This local shadows the field; the normal path returns above, so only these two
                // exceptions reach the setStatus call below.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before the framework hands any
        // intent to onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked CANCELLED unless a save is under
        // way, so load does not read it; the expander is cancelled when it is running or done.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a null intent is ignored, and so is any action matching no
        // branch, such as the cancel action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from this point.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day (86400000 ms) are rejected as
                // stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast, which omits a null filename.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = load(filename, maxAgeMillis);
                    // Checked after load returns. A cancel flag, a cancelled loader or a cancelled
                    // expander all end the request as CANCELLED_LOADING, even when a playlist was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set only after the cancellation check above, so a cancelled load
                            // leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status left by load(): STALE, NOT_FOUND or ERROR_LOADING, the
                        // last also when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Relies on a playlist left by an earlier load, expand or setCurrentPlaylist; if
                // there is none, the request ends at the final else with ERROR_EXPANDING and an
                // error broadcast carrying neither filename nor id.
                Playlist unexpanded = getCurrentPlaylist();
                String playlistId = "";
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;

                    // A null filename passes this test, since "".equals(null) is false; save()
                    // then reports ERROR_SAVING after the expanded broadcast.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips expanding entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and name and is kept in
                            // the field so a cancel can reach it while expand runs.
                            expander =
                                    new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // These four properties are copied from the current playlist onto
                                // the expander before expand and build run.
                                expander.directory = unexpanded.directory;
                                expander.locale = unexpanded.locale;
                                expander.category = unexpanded.category;
                                expander.type = unexpanded.type;

                                playlist =
                                        expander.expand(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if build produced a playlist, and
                    // currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the expanded broadcast and before any save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing currentPlaylist here means a later save intent writes the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // Runs on the same worker thread, so the status moves on from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING, and a saved or error
                            // broadcast follows the expanded one.
                            save(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends as ERROR_SAVING in save().
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before the intent is queued for
     * onHandleIntent, so a cancel takes effect while the worker is still busy with an earlier
     * request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the framework to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, the cancel one included, is passed on so that the base class queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status of the Playlist Manager from internal persistent storage. The status is
     * saved when any action is performed here.
     *
     * @param context the Context used to retrieve the parameters from storage.
     * @return the status as determined from storage; PlaylistStatus.UNKNOWN if no status stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With no stored value, or no preferences object, the result stays UNKNOWN.
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; setStatus only ever stores name() values.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save work on, without a load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio629642_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance and reflect the last status written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void save(Playlist playlist, String filename) {
        // No playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast,
        // without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left by an earlier load; onDestroy does not mark it cancelled
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only when loader.save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts and the stored copy feeds readStatus, so both
     * are updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from the field, so callers set the status first; filename and id are added
     * only when non-null. For example, a cancelled expand sends CANCELLED_EXPANDING with the
     * playlist id and no filename.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The saved broadcast carries only the filename, with no status or playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
