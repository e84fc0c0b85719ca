/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a larger playlist from the current one plus string-array resources, and
 * SAVE writes the current playlist to a file. The result of each step is kept in a static
 * currentPlaylist that is shared with the rest of the app. Each setStatus call stores the status
 * in memory and commits it to SharedPreferences, so other components can poll it through
 * readStatus and its helpers. Outcomes go out as local broadcasts for loaded, not loaded,
 * expanded, saved or error, and error broadcasts carry the status current at that moment. CANCEL
 * is caught in onStartCommand on the main thread, where it sets the flag and marks the running
 * loader or expander as cancelled so the worker sees it partway through a request.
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

public class Audio629646_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by static callers; set by LOAD and EXPAND on success and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader the latest load or save created, so onStartCommand and onDestroy can
     * mark it cancelled; volatile because they run on the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL request and never cleared, so later LOAD and EXPAND requests handled by this
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcasts read it, while other components read the
     * persisted copy through readStatus.
     */
    private volatile PlaylistStatus status;
    
    static Playlist getCurrentPlaylist() {
        return Audio629646_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Reads the status persisted by saveStatus and returns UNKNOWN when nothing has been stored; a
     * stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.sylavia.songs.Audio629646.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Each helper re-reads the preferences, so its answer reflects the last committed status even
     * when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio629646_PlaylistManager() {
        super("Audio629646_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * The zero max age written here makes loadPlaylist accept the stored file however old it is,
     * unlike the 24-hour limit used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.sylavia.songs.Audio629646.PlaylistManager.action.LOAD", null, context, Audio629646_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one writing the file, so a destroy during a
        // save leaves it running; loads and expansions in progress are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isStarted())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sylavia.songs.Audio629646.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is 24 hours, the limit applied when the intent carries no max-age
                // extra.
                final long maxAgeMillis = intent.getLongExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Null and empty names fail before any loader is made; for null the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // A result is published only when neither the service flag nor the loader or
                // expander reports cancellation; otherwise even a playlist that was read
                // successfully is dropped and status moves to CANCELLED_LOADING.
                if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before sending so receivers that call getCurrentPlaylist see
                            // the playlist named by PLAYLIST_ID.
                            Audio629646_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                    }
                    else {
                        // STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING, the last
                        // also when the loader reported failure without throwing.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.sylavia.songs.Audio629646.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // source partway through this run.
                final Playlist currentPlaylist = Audio629646_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // The four ids name the string-array resources read below; each is 0 when its
                // extra is absent.
                final int filesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME");
                // Saving is requested only when the extra is true and the name is not empty; a
                // null name passes this test and savePlaylist then refuses it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ^ true && intent.getBooleanExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                // A cancel received before expansion starts skips the resource reads entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Metadata that the expander does not take in its constructor is
                            // copied, so the built playlist keeps the source's origin, version,
                            // category and options.
                            expander.origin = currentPlaylist.origin;
                            expander.version = currentPlaylist.version;
                            expander.category = currentPlaylist.category;
                            expander.options = currentPlaylist.options;
                            // Runs synchronously on the worker thread; a cancel that arrives
                            // meanwhile reaches the expander, which is checked right after.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a built result: if the expander was cancelled, the new
                // playlist is discarded and currentPlaylist stays as it was.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, not the one this run started
                    // from.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio629646_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs after the expanded broadcast, so status ends as SAVED or ERROR_SAVING
                    // rather than EXPANDED, and the playlist written is the expanded one.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.sylavia.songs.Audio629646.PlaylistManager.action.SAVE".equals(action)) {
                // A null currentPlaylist or a missing filename turns into ERROR_SAVING inside
                // savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio629646_PlaylistManager.currentPlaylist, intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.sylavia.songs.Audio629646.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    /**
     * Common prefix of this service's action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.sylavia.songs.Audio629646.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio629646_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Returns the playlist only when it was read, was not cancelled or failed, and is young
     * enough; every other path returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves LOADING in place when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so a cancel on the main thread can reach this loader
        // while load runs.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before load, so reading time does not count toward the age.
                // With a max age of 86,400,000, a file modified two hours earlier gives an age of
                // 7,200,000 and is accepted, while a lastModified in the future gives a negative
                // age and STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    final long age = currentTimeMillis - this.playlistStore.lastModified;
                    // A non-positive maximum age accepts the stored playlist whatever its age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        final Playlist playlist = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    this.setStatus(PlaylistStatus.STALE);
                }
                else if (!this.playlistStore.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Ends in SAVED with a PLAYLIST_SAVED broadcast on success, or in ERROR_SAVING with an error
     * broadcast on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The wrapping loader replaces playlistStore, so onDestroy leaves it alone while status is
        // SAVING, but a CANCEL still marks it cancelled.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Keeps the field and the persisted value in step; broadcastError reads the field, so callers
     * set the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.sylavia.songs.Audio629646.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    
    // Cancel requests are handled here at once instead of waiting in the intent queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be inside load or expand; the volatile
            // fields carry the flags across threads.
            if ("com.sylavia.songs.Audio629646.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Each extra is added only when its value is non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.sylavia.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.sylavia.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
