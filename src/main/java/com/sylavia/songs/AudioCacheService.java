/*
 * Keeps the current map of audio items (state, size, flag, path, play position) behind the
 * CacheBinding methods, downloads items through FileDownloader, and works with AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services whose results come back as local broadcasts to
 * four inner receivers. The field cache holds the current map and currentKey its filename, while
 * the static cacheMaps registry holds maps by filename; a map is put there before any save of it
 * starts. savingFilename and loadingFilename mark the one save and the one load in flight, and
 * replies naming anything else are ignored. foregroundCount tracks the foreground holds taken in
 * download(); when the count falls to zero the current map is saved if changed and the foreground
 * state ends. Receivers are registered in onCreate and removed in onDestroy, and every broadcast
 * goes through the LocalBroadcastManager obtained there.
 */
package com.sylavia.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.sylavia.songs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods further down implement CacheBinding, and onBind wraps this instance in
 * a ServiceBinder. They act on whichever map is current at the time of the call, so their effect
 * follows the latest selectCache or switchCache.
 */
public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance and onDestroy leaves it intact. putCacheMap
     * creates it lazily as a ConcurrentHashMap; until then it is null, which getCacheMap treats as
     * empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Filename of the map held in cache; empty until the first switchCache. An empty value makes
     * selectCache merge the unnamed initial map into the first named one. The value is sent as
     * AUDIO_CACHE_FILENAME with downloads and cancels so that FileDownloaderReceiver can tell
     * whether the map has switched since the request.
     */
    private String currentKey = "";
    /**
     * A filename whose load is started once the save in flight ends, whether by SAVED, CANCELLED
     * or ERROR. startLoading and a matching LOADED both clear it.
     */
    private String queuedKey = "";
    /**
     * Name of the save in flight. startSaver sets it, and every saver reply that matches it resets
     * it to empty. While it is set, startSaver refuses a second save of the same name but accepts
     * a different name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. startLoading skips a repeat request for it, and only loader
     * replies naming it clear it or produce CANCELLED or error broadcasts.
     */
    private String loadingFilename;

    /**
     * Keys with a download started by download() or reported as DOWNLOADING. It is set back to
     * null whenever it empties, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Count of outstanding foreground holds. startForegroundNotification increments it; it is
     * decremented when a download ends or when download() starts none. It is clamped at zero so
     * surplus decrements cannot push it negative, and reaching zero saves if changed and calls
     * stopForeground.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Stamped by cacheListener on every item status change and by LOADED handling;
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set on SAVED to saveStartTime rather than to the reply time, so a change made while the save
     * ran still counts as unsaved. Example: the save starts at 1000, an item changes at 1500 and
     * SAVED arrives at 1800. lastSaveTime becomes 1000, and because 1500 > 1000 the map stays
     * dirty.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Each receiver is non-null only between onCreate and onDestroy. The null checks in onCreate
     * keep any of them from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private StatusListener listener;

    /**
     * Declared before cache, so it is already assigned when the cache field initializer runs. It
     * reports each file deletion done by a map as DELETED, or as an error naming the path.
     */
    private AudioCacheMap.ItemListener mapListener = new AudioCacheMap.ItemListener()
    {
        @Override
        public void onItemDeleted(String key, String path, boolean success)
        {
            if(success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the service object is constructed, before onCreate. cacheListener is declared
     * after this field and is still null at this point, so onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Every item status change of the current map passes through here. It marks the map dirty for
     * hasChangedSinceSave, broadcasts STATUS_CHANGE with the state name and file, then forwards
     * the change to listener if one is set.
     */
    private StatusListener cacheListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.sylavia.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sylavia.songs.extra.STATUS", state.name());
            intent.putExtra("com.sylavia.songs.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if(listener != null)
                listener.onStatusChanged(filename, state);
        }
    };

    /**
     * Capacity argument passed to every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Increments before calling startForeground, so each call is matched by exactly one later
     * decrement. Every call reuses the same notification id, so repeated holds share one
     * notification whose content is replaced.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers map under filename, or unregisters the name when map is null. Null or empty names
     * are ignored, so an unnamed map is never registered.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if(cacheMaps != null)
            {
                if(map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    /**
     * Stores a per-file flag in private preferences so that isMarkedNotFound, and therefore
     * preload, skip that file even after the process restarts. apply writes asynchronously. A null
     * or empty filename is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requires a non-empty name and a map, and does nothing while a save of the same name is in
     * flight. The map is registered under the name before the AudioCacheSaver service starts.
     * saveStartTime is recorded here so that SAVED can set lastSaveTime from it.
     */
    private void startSaver(String targetFilename, AudioCacheMap targetCache)
    {
        if(targetFilename != null && targetFilename.length() > 0 && targetCache != null
        && !targetFilename.equals(savingFilename))
        {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            putCacheMap(targetFilename, targetCache);

            saver.putExtra("com.sylavia.songs.extra.FILENAME", targetFilename);
            saveStartTime = System.currentTimeMillis();
            savingFilename = targetFilename;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * When no map is registered under filename, a new map (holding the current map's entries when
     * merging) is installed and registered at once and a load is started, so items set in the
     * meantime land in this placeholder. When LOADED
     * arrives, switchCache runs again with merging on. If the registry then holds a different map
     * for the name, the placeholder is merged into it. If it still holds the placeholder, nothing
     * is merged.
     */
    private void switchCache(String filename, boolean mergeCurrent)
    {
        // A registry hit means a map already exists for this name, either a loaded map or an
        // earlier placeholder, and it is reused. A miss takes the placeholder path.
        AudioCacheMap target = getCacheMap(filename);

        if(target == null)
        {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            // The new map needs cacheListener attached directly; without it, changes to the map
            // would not be broadcast or stamp lastChangeTime.
            cache.statusListener = cacheListener;
            if(mergeCurrent && previous != null)
                cache.mergeFrom(previous);
            // Because the name is registered before startLoading, a second switchCache for it,
            // such as the one run on LOADED, takes the reuse branch instead of building another
            // placeholder.
            putCacheMap(filename, cache);
            startLoading(filename);
        }
        else
        {
            // A map from the registry may lack these listeners, so both are attached before it
            // becomes current. Otherwise its deletions and status changes would go unreported.
            target.itemListener = mapListener;
            target.statusListener = cacheListener;

            // The identity check keeps a map from being merged into itself when the registry
            // already holds the current map under this name.
            if(mergeCurrent && cache != null && target != cache)
                target.mergeFrom(cache);

            cache = target;
        }

        // Set in both branches, so the name is current even while its load is still running.
        currentKey = filename;
    }

    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean markedNotFound = false;

        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null)
                markedNotFound = prefs.getBoolean("notfound_" + filename, false);
        }

        return markedNotFound;
    }

    /**
     * Runs on a LOADED reply to preload. It needs a name other than currentKey and a map
     * registered under that name. That map then gets the listeners, mergeFrom is called on it with
     * the current map, and it replaces cache and is registered under currentKey. The preloaded
     * file is then deleted in the background, marked not found and unregistered. Returns true only
     * when a registered map was found, which is the case in which LOADED is broadcast.
     */
    private boolean mergeAndDelete(String filename)
    {
        boolean isInCache = false;

        if(filename != null && filename.length() > 0 && !filename.equals(currentKey))
        {
            AudioCacheMap target = getCacheMap(filename);

            if(target != null)
            {
                if(target != null)
                {
                    target.itemListener = mapListener;
                    target.statusListener = cacheListener;

                    if (target != cache && cache != null)
                        target.mergeFrom(cache);

                    cache = target;

                    // Register the merged cache under the current key
                    putCacheMap(currentKey, cache);
                }

                // Delete the target file and its cache map
                {
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete runs in a FileDeleteTask whose result is ignored, and
                    // it is skipped when the file is already gone.
                    File targetFile = getFileStreamPath(filename);
                    String path = targetFile.getAbsolutePath();
                    if(targetFile.exists())
                    {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onResult(boolean result)
                            {

                            }
                        }).execute(path);
                    }

                    // Mark NOT FOUND (so we do not try to load it again)
                    markNotFound(this, filename);

                    // Remove cache map
                    if(filename != null && filename.length() > 0)
                    {
                        // After this removal the merged map stays registered only under
                        // currentKey.
                        if(cacheMaps != null)
                            cacheMaps.remove(filename);
                    }
                }

                isInCache = true;
            }
        }

        return isInCache;
    }

    /**
     * Saves the current map under currentKey only when something changed after the start of the
     * last completed save. With an empty currentKey, startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if(hasChangedSinceSave())
        {
            System.currentTimeMillis();
            startSaver(currentKey, cache);
        }
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FROM_URI", key);
        intent.putExtra("com.sylavia.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * selectCache calls this before switching away. It keeps the outgoing map registered under its
     * own name, so a later selectCache back to that name reuses the map through switchCache.
     */
    private void saveCurrent()
    {
        putCacheMap(currentKey, cache);
        saveCache(currentKey);
    }

    /**
     * True when the newest change stamp is later than the start of the last completed save. Both
     * start at 0, so a fresh service counts as unchanged until an item change or a LOADED.
     */
    private boolean hasChangedSinceSave()
    {
        return(lastChangeTime > lastSaveTime);
    }

    /**
     * Each bind gets a new ServiceBinder around this service. onUnbind returns true, which asks
     * the system to call onRebind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets the shared download directory, creates the notification channel used by
     * getNotificationBuilder, completes the cache map setup, and registers the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first, because the receiver registrations below and every broadcast use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Downloads go to the app's cache folder.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // Create a Notification Channel on Android 8.0 or higher
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one given to NotificationCompat.Builder in
            // getNotificationBuilder. Low importance, secret lock screen visibility, and no badge,
            // lights or vibration keep the progress notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so the service starts with a map of its
        // own.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

        // Attached here because cacheListener was still null when the cache field was initialized.
        cache.statusListener = cacheListener;

        // Initialize the downloader receiver
        if(downloaderReceiver == null)
        {
            // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR from FileDownloader all go to
            // one receiver. CATEGORY_DEFAULT is added to the filter so that broadcasts carrying it
            // still match.
            IntentFilter filter = new IntentFilter("com.sylavia.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sylavia.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sylavia.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sylavia.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sylavia.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Initialize the saver receiver
        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sylavia.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sylavia.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename is null before this point; empty means no save is in flight.
                savingFilename = "";
            }
        }

        // Initialize the loader receiver
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sylavia.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sylavia.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sylavia.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Initialize the updater receiver
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sylavia.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sylavia.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so replies that arrive during teardown no longer reach this
     * map. saveIfChanged then starts a save, which registers the map under currentKey before cache
     * is cleared. After that the CacheBinding methods see a null cache and either return defaults
     * or do nothing.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cache != null)
        {
            cache.statusListener = null;
            cache.itemListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to currentKey
     * when FILENAME is missing or empty, DOWNLOAD passes its extras to download(), and DELETE
     * calls deleteItem. START_NOT_STICKY means the system does not recreate the service for these
     * commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if(action.equals("com.sylavia.songs.AudioCache.action.START"))
        {
        }
        else if(action.equals("com.sylavia.songs.AudioCache.action.SAVE_CACHE"))
        {
            // saveCache always writes the current map, so a FILENAME naming another file saves the
            // current map's contents under that name.
            String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");
            if(targetFilename == null || targetFilename.length() == 0)
            {
                if(currentKey != null && currentKey.length() > 0)
                    targetFilename = currentKey;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.sylavia.songs.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
            // otherwise it always runs.
            if(!onlyIfChanged || hasChangedSinceSave())
                saveCache(targetFilename);
        }
        else if(action.equals("com.sylavia.songs.AudioCache.action.LOAD_CACHE"))
        {
            String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");
            if(targetFilename == null || targetFilename.length() == 0)
            {
                if(currentKey != null && currentKey.length() > 0)
                    targetFilename = currentKey;
            }

            startLoading(targetFilename);
        }
        else if(action.equals("com.sylavia.songs.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.sylavia.songs.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.sylavia.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sylavia.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sylavia.songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.sylavia.songs.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.sylavia.songs.extra.FROM_URI");
            deleteItem(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Handles AudioCacheLoader replies. A reply carrying MERGE_AND_DELETE comes from preload:
     * LOADED goes to mergeAndDelete, FILE_NOT_FOUND marks the file, and ERROR is dropped. Without
     * that extra, LOADED is applied only for currentKey, and the other results only for
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.sylavia.songs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");

                if(targetFilename != null && targetFilename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sylavia.songs.extra.MERGE_AND_DELETE", false);

                    if(mergeAndDelete)
                    {
                        // Stamping lastChangeTime after a merge marks the map dirty, so the next
                        // saveIfChanged writes the merged result even if no item changed.
                        if(mergeAndDelete(targetFilename))
                        {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(targetFilename);
                        }
                    }
                    else if(targetFilename.equals(currentKey))
                    {
                        // Only the current file's LOADED is applied. This second switchCache call
                        // makes the map now registered under the name current, with merging on.
                        // The lastChangeTime stamp below then marks the result for saving.
                        switchCache(targetFilename, true);

                        // Check if the loaded key is queued
                        if(targetFilename.equals(queuedKey))
                            queuedKey = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(targetFilename);

                        loadingFilename = "";
                    }
                }
            }
            else if("com.sylavia.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only the load in flight is reported as cancelled; replies for other names are
                // dropped.
                String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");
                if(targetFilename != null && targetFilename.equals(loadingFilename))
                {
                    broadcastCancelled(targetFilename);
                    loadingFilename = "";
                }
            }
            else if("com.sylavia.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");

                // A missing preload file is marked so preload never requests it again, and no
                // error is broadcast for it.
                if(intent.getBooleanExtra("com.sylavia.songs.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, targetFilename);
                else if(targetFilename != null && targetFilename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.sylavia.songs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors from a preload are dropped without a broadcast; only the load in flight
                // is reported.
                String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");
                if (!intent.getBooleanExtra("com.sylavia.songs.extra.MERGE_AND_DELETE", false) &&
                    targetFilename != null && targetFilename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, but only for the save in flight. SAVED, CANCELLED and ERROR
     * each clear savingFilename and start the queued load if there is one. Only SAVED moves
     * lastSaveTime, so a failed or cancelled save leaves the map dirty for the next saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.sylavia.songs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");
                if(targetFilename != null && targetFilename.equals(savingFilename))
                {
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sylavia.songs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sylavia.songs.extra.FILENAME", targetFilename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if(queuedKey != null && queuedKey.length() > 0)
                    {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            }
            else if("com.sylavia.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");
                if(targetFilename != null && targetFilename.equals(savingFilename))
                {
                    broadcastCancelled(targetFilename);
                    savingFilename = "";
                    if(queuedKey != null && queuedKey.length() > 0)
                    {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            }
            else if("com.sylavia.songs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String targetFilename = intent.getStringExtra("com.sylavia.songs.extra.FILENAME");
                if(targetFilename != null && targetFilename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(queuedKey != null && queuedKey.length() > 0)
                    {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies to the SET_DOWNLOADED requests sent for files of a map
     * that is no longer current. SAVED fires autoplay if requested and broadcasts DOWNLOADED. For
     * a pending key, each of SAVED, CANCELLED and ERROR also drops the key from pendingDownloads
     * and gives back one foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.sylavia.songs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.sylavia.songs.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.sylavia.songs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught, and the autoplay is skipped.
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    if(isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if("com.sylavia.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.sylavia.songs.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if(isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.sylavia.songs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.sylavia.songs.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if(isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String cacheKey = intent.getStringExtra("com.sylavia.songs.extra.AUDIO_CACHE_FILENAME");
            // Compared with the currentKey sent in download() and cancelDownload(). A mismatch
            // means the map has been switched since the request. In that case only keys still
            // present in the current map are handled here, and DOWNLOADED forwards the other keys
            // to AudioCacheUpdater.
            boolean cacheCurrent = (cacheKey != null && cacheKey.equals(currentKey));

            // A DOWNLOADING report adds the key to pendingDownloads even if download() already
            // did; adding to the set again has no effect.
            if("com.sylavia.songs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Get the key of the file being downloaded
                String key = intent.getStringExtra("com.sylavia.songs.extra.FROM_URI");

                if(key != null && key.length() > 0 && (cacheCurrent || cache.contains(key)))
                {
                    String path = intent.getStringExtra("com.sylavia.songs.extra.TO_PATH");

                    // Mark the item as downloading
                    cache.setState(key, CacheState.DOWNLOADING);
                    addPendingDownload(key);

                    broadcastDownloading(key, path);
                }
            }

            // This is a separate if rather than an else-if, but the action strings all differ, so
            // at most one branch runs per broadcast.
            if("com.sylavia.songs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Get the key of the downloaded file
                String key = intent.getStringExtra("com.sylavia.songs.extra.FROM_URI");

                if(key != null && key.length() > 0 && (cacheCurrent || cache.contains(key)))
                {
                    String path = intent.getStringExtra("com.sylavia.songs.extra.TO_PATH");

                    // Record the downloaded file in the cache
                    cache.setFlag(key, true);
                    cache.setState(key, CacheState.DOWNLOADED);

                    // Send the autoplay intent if requested
                    boolean autoplay = intent.getBooleanExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Computed before the key is removed below, because isPending would then be
                    // false. Example: a key started under the old map and still pending gives true
                    // even when cacheCurrent is false. With cacheCurrent true, the hold is given
                    // back even for a key that is not pending, and the clamp at zero absorbs any
                    // surplus.
                    boolean decrementForegroundCount = cacheCurrent || isPending(key);

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Broadcast before the hold is released, so listeners hear about the file
                    // before saveIfChanged and stopForeground run.
                    broadcastDownloaded(key, path);

                    if(decrementForegroundCount)
                    {
                        --foregroundCount;

                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // The finished file belongs to a map that is not current. The whole broadcast,
                // plus KEY and PATH, is passed to AudioCacheUpdater. Its SAVED reply, handled in
                // AudioCacheUpdaterReceiver, fires autoplay and ends the pending state. This does
                // not run when the key was found in the current map and handled above. cacheKey, key
                // and path must all be non-empty.
                if(!cacheCurrent && !(key != null && key.length() > 0 && cache.contains(key)))
                {
                    String path = intent.getStringExtra("com.sylavia.songs.extra.TO_PATH");

                    if(cacheKey != null && !cacheKey.isEmpty() &&
                    key != null && !key.isEmpty() &&
                    path != null && !path.isEmpty())
                    {
                        Intent updateIntent = new Intent("com.sylavia.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, travel
                        // with the request. KEY, PATH and the cache filename are then set
                        // explicitly.
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.sylavia.songs.extra.AUDIO_CACHE_FILENAME", cacheKey);
                        updateIntent.putExtra("com.sylavia.songs.extra.KEY", key);
                        updateIntent.putExtra("com.sylavia.songs.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if("com.sylavia.songs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Only progress for the current map, or for a key present in it, updates the
                // notification.
                String key = intent.getStringExtra("com.sylavia.songs.extra.FROM_URI");

                if(key != null && key.length() > 0 && (cacheCurrent || cache.contains(key)))
                {
                    // Both default to 0 when missing. setProgress takes ints, so the byte counts
                    // are cast; counts up to 2,147,483,647 pass through unchanged.
                    long progressBytes = intent.getLongExtra("com.sylavia.songs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.sylavia.songs.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.sylavia.songs.extra.TO_PATH");

                    String filename = "";
                    if(path != null)
                        filename = fileNameOf(path);

                    // Built from the shared builder and posted under the same id as the foreground
                    // notification, so it replaces that notification's text and bar. The file name
                    // is the last path segment.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.sylavia.songs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.sylavia.songs.extra.FROM_URI");

                // A cancel sets the item state and gives back the hold, but this branch sends no
                // broadcast of its own.
                if(key != null && key.length() > 0 && (cacheCurrent || cache.contains(key)))
                {
                    // Record the cancellation in the cache
                    cache.setState(key, CacheState.CANCELLED);

                    // As with DOWNLOADED, this is read before the removal below.
                    boolean decrementForegroundCount = cacheCurrent || isPending(key);

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if(decrementForegroundCount)
                    {
                        --foregroundCount;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.sylavia.songs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.sylavia.songs.extra.FROM_URI");

                if(key != null && key.length() > 0 && (cacheCurrent || cache.contains(key)))
                {
                    // Record the error in the cache
                    cache.setState(key, CacheState.ERROR);

                    // A non-empty ERROR_MESSAGE is forwarded with the key; otherwise a generic
                    // error with an empty file name is broadcast.
                    String errorMessage = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(key, errorMessage);
                    else
                        broadcastError();

                    boolean decrementForegroundCount = cacheCurrent || isPending(key);

                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if(decrementForegroundCount)
                    {
                        --foregroundCount;

                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused. Each caller overwrites the content text, while anything set earlier,
     * such as the progress bar, stays on the shared builder until it is changed.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download) // the status icon
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Takes the part after the last '/', and falls back to the last '\' only when there is no
     * slash. For example, "/data/audio/a.mp3" gives "a.mp3", "C:\x\b.ogg" gives "b.ogg", and a
     * path with neither separator is returned whole.
     */
    private static String fileNameOf(String path)
    {
        String name = "";

        if(path == null)
            return name;

        int index = path.lastIndexOf('/');
        if(index < 0)
            index = path.lastIndexOf('\\');

        name = ((index >= 0) ? path.substring(index + 1) : path);

        return name;
    }

    /**
     * Always saves the current map, whatever name is given.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Creates the set lazily; adding a key that is already present has no effect.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Needs a non-empty name and does nothing while the same name is loading. loadingFilename is
     * set before the loader starts so that replies are matched against it. A queuedKey naming this
     * file is cleared because its load is now under way.
     */
    final void startLoading(String filename)
    {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.sylavia.songs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);

            if(filename.equals(queuedKey))
                queuedKey = "";
        }
    }

    // ---
    // CacheBinding implementation
    // ---

    public final void setItemSize(String key, int size)
    {
        // Like the other item setters below, this does nothing once onDestroy has cleared cache,
        // and it writes into whichever map is current at the time.
        if(cache != null)
            cache.setSize(key, size);
    }

    public final void setItemSizeAndState(String key, int size, CacheState state)
    {
        if(cache != null)
            cache.setSizeAndState(key, size, state);
    }

    public final void setItemState(String key, CacheState state)
    {
        if(cache != null)
            cache.setState(key, state);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if(cache != null)
            cache.setFlag(key, flag);
    }

    /**
     * The stored play position of key's item, in milliseconds.
     */
    public final void setPosition(String key, int millis)
    {
        if(cache != null)
            cache.setPosition(key, millis);
    }

    final void broadcastErrorMessage(String itemKey, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.sylavia.songs.extra.FILE", itemKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE, so receivers cannot tie the error to an item. It is used for load, save
     * and download failures that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String itemKey)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FILE", itemKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String itemKey, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FROM_URI", itemKey);
        intent.putExtra("com.sylavia.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FROM_URI", key);
        intent.putExtra("com.sylavia.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.sylavia.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sylavia.songs.extra.FROM_URI", key);
        intent.putExtra("com.sylavia.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Selecting the current name does nothing. With no current name yet, switchCache merges the
     * unnamed initial map into the selected one, so items set before any selection carry over.
     * Otherwise the outgoing map is registered and saved under its name, and the switch runs
     * without merging. When cache is null, as after onDestroy, it switches without saving.
     * Example: with currentKey "a", selecting "b" saves "a", then switches to the map registered
     * as "b", or to a fresh placeholder while "b" loads.
     */
    public final void selectCache(String filename)
    {
        if(filename.length() > 0)
        {
            if(cache != null)
            {
                if(filename.equals(currentKey))
                    return;

                if(currentKey == null || currentKey.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }

                saveCurrent();
            }

            switchCache(filename, false);
        }
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * A key that is already pending returns true at once, with no new notification. Otherwise a
     * foreground notification is started and foregroundCount incremented before any other check,
     * whichever branch follows, and given back at the end unless a download was started. Returns
     * true when the file is already cached on disk or a download was started. Returns false for an
     * empty key, a null cache, or when CacheSettings.canDownload() refuses.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean enqueued = false;

        if(isPending(key))
        {
            enqueued = true;
        }
        else
        {
            // The hold is taken before any check; the isPending test at the end decides whether to
            // keep it.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            if (cache != null && key != null && key.length() > 0)
            {
                // A cached item whose file is gone falls through and is downloaded again. With
                // overwrite set, the cache check is skipped entirely.
                if (!overwrite && cache.isCached(key))
                {
                    String path = cache.getPath(key);
                    if (new File(path).exists())
                    {
                        cache.setState(key, CacheState.READY);

                        broadcastAlreadyInCache(key, path);

                        enqueued = true;
                    }
                }

                if (!enqueued)
                {
                    // When CacheSettings.canDownload() refuses, nothing is queued and the hold is
                    // given back below.
                    if (CacheSettings.canDownload())
                    {
                        cache.setState(key, CacheState.QUEUED);

                        // The directory is created first and the temporary path is stored on the
                        // item, so TO_PATH and getItemPath agree while the download runs.
                        new File(cache.getDirectory()).mkdirs();
                        String path = cache.getTempPath(key);

                        cache.setPath(key, path);

                        // Start downloading
                        Intent download = new Intent(this, FileDownloader.class);

                        download.putExtra("com.sylavia.songs.extra.FROM_URI", key);
                        download.putExtra("com.sylavia.songs.extra.TO_PATH", cache.getPath(key));
                        download.putExtra("com.sylavia.songs.extra.ACCEPT_HEADER", "audio/*");
                        download.putExtra("com.sylavia.songs.extra.AUTOPLAY", autoplay);
                        // currentKey travels with the request so that FileDownloaderReceiver can
                        // detect that the map changed before the download finished.
                        download.putExtra("com.sylavia.songs.extra.AUDIO_CACHE_FILENAME", currentKey);
                        download.putExtra("com.sylavia.songs.extra.TIMESTAMP", System.currentTimeMillis());
                        if(autoplayIntent != null)
                            download.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                        download.putExtra("com.sylavia.songs.extra.OVERWRITE", overwrite);

                        // Reject HTML responses
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        download.putStringArrayListExtra("com.sylavia.songs.extra.UNACCEPTABLE_MIME_TYPES",
                                                         unacceptableMimeTypes);

                        startService(download);

                        // Marking the key pending after starting the downloader is what keeps the
                        // hold at the end. FileDownloaderReceiver or AudioCacheUpdaterReceiver
                        // gives the hold back when the download ends.
                        addPendingDownload(key);

                        enqueued = true;
                    }
                }
            }

            // A hold is kept only for a key that is now pending. Example: an item already on disk
            // takes the count from 0 to 1 and straight back to 0, which saves if changed and ends
            // the foreground state.
            if(!isPending(key))
            {
                --foregroundCount;
                if (foregroundCount <= 0)
                {
                    foregroundCount = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }
        }

        return enqueued;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean enqueueDownload(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The foreground hold and pending entry are
     * given back when FileDownloader replies CANCELLED, not here.
     */
    public final void cancelDownload(String key)
    {
        if(cache != null && key != null && key.length() > 0)
        {
            // Check if the download is in progress and cancel
            CacheState state = cache.getState(key);

            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
            {
                // Cancel the download
                Intent cancel = new Intent("com.sylavia.songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.sylavia.songs.extra.FROM_URI", key);
                cancel.putExtra("com.sylavia.songs.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.sylavia.songs.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(cancel);
            }
        }
    }

    public final boolean deleteItem(final String key)
    {
        boolean isDeleting = false;

        // Deletion is refused when CacheSettings.canDownload() refuses, and for items that are not
        // cached.
        if(cache != null && key != null && key.length() > 0 && CacheSettings.canDownload())
        {
            if(cache.isCached(key))
            {
                final String path = cache.getPath(key);

                if(path != null && path.length() > 0)
                {
                    // Delete the file
                    if(new File(path).exists())
                    {
                        // The file is deleted in the background. On success the item flag is
                        // cleared and its state reset to READY before DELETED is broadcast; on
                        // failure an error names the path.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                if(success)
                                {
                                    cache.setFlag(key, false);
                                    cache.setState(key, CacheState.READY);

                                    broadcastDeleted(key, path);
                                }
                                else
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                    else
                    {
                        // When the file is already gone, the item is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setFlag(key, false);
                        cache.setState(key, CacheState.READY);
                    }
                }

                // True for every cached item, including one with an empty path, where nothing is
                // changed.
                isDeleting = true;
            }
        }

        return isDeleting;
    }

    /**
     * Each accessor below returns a neutral default (an empty item, false or an empty string) when
     * cache is null, as it is after onDestroy.
     */
    public final CacheItem getItem(String key)
    {
        return(cache != null) ?
                cache.getItem(key) :
                CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        return(cache != null) ?
                cache.contains(key) :
                false;
    }

    public final boolean isCached(String key)
    {
        return(cache != null) ?
                cache.isCached(key) :
                false;
    }

    public final String getItemPath(String key)
    {
        return(cache != null) ?
                cache.getPath(key) :
                "";
    }

    public final String getItemKey(String path)
    {
        return(cache != null) ?
                cache.getKey(path) :
                "";
    }

    /**
     * Returns the directory of the current map, not a file path.
     */
    public final String getCurrentPath()
    {
        return(cache != null) ?
                cache.getDirectory() :
                "";
    }

    /**
     * Skips names marked not found and the current file. MERGE_AND_DELETE sends the loader's
     * replies to mergeAndDelete instead of a normal switch. loadingFilename is left untouched, so
     * a preload never blocks startLoading.
     */
    public final void preload(String filename)
    {
        // Check if we have found that filename does not exist
        if (filename.length() > 0 &&
            !isMarkedNotFound(this, filename) &&
            !filename.equals(currentKey))
        {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.sylavia.songs.extra.FILENAME", filename);
            loader.putExtra("com.sylavia.songs.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }
}
