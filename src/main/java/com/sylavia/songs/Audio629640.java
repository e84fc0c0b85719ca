/*
 * Runs the audio screen: a RecyclerView of playlist tracks with play, pause, previous and next
 * buttons, a seek bar, shuffle and repeat indicators, and per-track context actions. onStart binds
 * AudioService and registers three local broadcast receivers, and onStop undoes both. The playlist
 * comes either straight from resource arrays or from Audio629640_PlaylistManager, which is given
 * playlists through its static current-playlist slot and answers by broadcast. The activity's
 * playlist and the service's playlist are reconciled whenever either changes, and isCurrentPlaying
 * gates most playback UI on the two being the same list. Shuffle and repeat modes persist in
 * SharedPreferences.
 */
package com.sylavia.songs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavia.songs.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Audio629640 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found. It survives recreation
     * through the "StartProgressWhenActionReady" bundle key.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist is found to be expandable, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Holds the refresh item from the last onCreateOptionsMenu, or null when that item was
     * removed; showRefreshAction and hideRefreshAction expand and collapse its action view through
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It makes
     * onStop save the playlist and onRestart check the manager's status to expand or reload.
     */
    private boolean playlistExpandable;

    private Playlist playlist;
    /**
     * Asks for track 0 to be played once the service and the playlist are both ready;
     * refreshPlaylistAdapter or onServiceConnected consumes it and resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for no request.
     * Whichever of refreshPlaylistAdapter and onServiceConnected sees the service first consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    /**
     * Filled from ColorHelper.getAccentColor in onCreate; the share paths pass it to
     * ColorHelper.getColorName to build fallback text when no track text could be built.
     */
    int fallbackTitleIndex = -1;

    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it while
     * the dialog shows, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is parceled on save, and its presence on
     * restore counts as pending track info, which makes onCreate ask the manager for the playlist
     * with a maximum age of 0.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata, asset or remote info task; it is cancelled by onDestroy or by
     * cancelling the progress dialog, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the metadata listener's onError for codes -1 and -3, read by isNewTrackInfo, and
     * saved under the key "LastBad7Html"; volatile makes each write visible to later reads on any
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog should be showing. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only when it is set, and onCreate uses it to
     * choose the reload age.
     */
    boolean showingTrackInfo;

    /**
     * The three receivers are non-null only between onStart, which creates and registers them, and
     * onStop, which unregisters and clears them; the null checks in onStart stop a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private TextView titleView;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a broadcast or refresh may overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Exactly one of playButton and pauseButton is visible at a time; updatePlayPauseButtons
     * toggles them and looks them up again if they are null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * Both colors start as 0xdfffffff and are replaced by applyThemeColors; the shuffle and repeat
     * indicators use playColor when a mode is on and accentColor when it is off.
     */
    private int playColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private View trackInfoView;

    /**
     * Polls the service once a second while it is playing. A position of -1 writes -1 into the
     * seek bar and shows "0:00". The runnable reposts itself only while isPlaying is true, so a
     * pause or stop ends the loop until refreshPlaybackUi posts it again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * activity's playlist; broadcasts about any other playlist are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.sylavia.songs.extra.STATE");
                intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or names no PlayerState
                // constant, so the service must always send a valid name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateKey);
                switch (state) {
                    // While preparing, the pause button is shown as if playing and the position is
                    // reset, so the UI is ready before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop clears seekBar, so a Stopped broadcast arriving after a restart may
                    // have to look it up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop unless it already reads no_track, so the
                        // placeholder text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Pausing starts the blinker, which toggles the current-time view until a
                    // Preparing, Playing or Stopped state calls stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the whole list;
                // recyclerView is set in onCreate and must exist here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            // Empty or missing text becomes the no_track string. Non-empty text is blanked when
            // the service is stopped and the title is not already no_track, which stops a late
            // text broadcast from relabelling a stopped player.
            if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message replaces the title; a broadcast without a message leaves the title
            // unchanged.
            if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
                return;
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist, a missing save triggers expansion from resources, and an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: results are pushed into the
                // service when it has no playlist or already holds the same list as the one on
                // screen.
                boolean mergeResults = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
                        mergeResults = true;
                    }
                }
                // The modes are read before the swap so the new playlist carries the user's
                // current preferences instead of whatever the loaded file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist results = Audio629640_PlaylistManager.getCurrentPlaylist();
                if (results != null) {
                    playlist = results;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first so the service's current track and player
                    // state are carried onto the new list before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back straight away so the file holds the modes
                    // just applied to it.
                    savePlaylist();
                    if (mergeResults) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the controls are rebuilt, and a paused service holding this
                    // list restarts the title blink that the rebuild may have stopped.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaying()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            // No saved playlist exists, so it is built again by expanding the resource arrays
            // through the manager.
            if ("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same merge as PLAYLIST_LOADED but without saving, since expandPlaylist already asked
            // the manager to save after expanding; the refresh progress is hidden whether or not
            // results arrived.
            if ("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mergeResults = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) {
                        mergeResults = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist results = Audio629640_PlaylistManager.getCurrentPlaylist();
                if (results != null) {
                    playlist = results;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (mergeResults) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if ("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives SetRingtoneService results; both the success and the error action are accepted
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.sylavia.songs.SetRingtoneService.ERROR".equals(action)) {
                return;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread. host must be set
     * before execute, and the task reads host's fields from the background thread. doInBackground
     * returns whether any entry changed, and onPostExecute redraws the list only for a change and
     * an uncancelled task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629640 host;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so the unboxing here has a
            // value to work with.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean keepDownloads;
            boolean autoDownload;
            // Work happens only when both the playlist and the bound cache service exist;
            // otherwise the result is false.
            if (host.playlist != null && host.cacheService != null) {
                keepDownloads = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownload();
                if (host.audioService != null) {
                    // When the service plays a different playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item, so rows are compared
                    // against it instead of the other list's track.
                    boolean inCurrentPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentAudioItem = inCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int length = host.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                        if (host.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = host.cacheService.getItem(uri);
                            // A pinned entry loses its pin when downloads are not kept or its file
                            // is gone. Example: keepDownloads true but the cached file was
                            // deleted, so the pin is cleared and changed becomes true.
                            if (cacheItem.pinned) {
                                if (!(keepDownloads && host.isCachedFilePresent(cacheItem.fileName))) {
                                    host.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (keepDownloads && host.isCachedFilePresent(cacheItem.fileName)) {
                                    host.cacheService.setItemFlag(uri, true);
                                } else {
                                    host.cacheService.setItemState(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.state;
                            // Queued items are re-enqueued only when auto-download is on, and never
                            // for items that cannot be downloaded or are live streams.
                            if (autoDownload && cacheState == CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                    host.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                if (!inCurrentPlaylist || !isCurrentItem) {
                                    host.cacheService.setItemState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state is set from the service whether or not it
                        // already had a cache entry: STREAMING or PLAYING while playing, PAUSED
                        // while paused, and untouched when stopped.
                        if (inCurrentPlaylist && isCurrentItem) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.cacheService.setItemState(uri, CacheState.STREAMING);
                                } else {
                                    host.cacheService.setItemState(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (host.audioService.isPaused()) {
                                host.cacheService.setItemState(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int length = host.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (host.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = host.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (keepDownloads && host.isCachedFilePresent(cacheItem.fileName)) {
                                    // cached item is supposed to be kept
                                    continue;
                                }
                                host.cacheService.setItemFlag(uri, false);
                            } else {
                                // Unpinned entries that are not DOWNLOADED need no change and are
                                // skipped.
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && host.isCachedFilePresent(cacheItem.fileName)) {
                                    host.cacheService.setItemFlag(uri, true);
                                } else {
                                    host.cacheService.setItemState(uri, CacheState.NONE);
                                }
                            }
                            // Reached only after a pin was cleared, a pin was set or a state was
                            // reset, so changed marks a real update.
                            changed = true;
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return changed;

        }

        @Override
        protected final void onCancelled() {
        }

    }

    private final Handler handler = new Handler();

    /**
     * The reachability test is delegated to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629640_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The activity classes that count as parents come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the options menu: share is forced into the action bar when shareMenuShown is set and
     * removed otherwise, and refresh is kept only while needRefreshAction holds, replaying a
     * progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload is given the inflater and false as its third argument after the
        // items are adjusted.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem;
        modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {

            // The list position is saved before expansion because refreshPlaylistAdapter restores
            // it once the expanded playlist arrives.
            saveListScroll();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null) {
                    if (title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // When nothing produced text, the color name from fallbackTitleIndex fills the
            // listening_to template.
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ColorHelper.getColorName(this, fallbackTitleIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;

            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop goes through startService with the service's own stop action and class,
                // rather than a direct call on the bound service.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's. The service's list
     * is reshuffled only when it does not hold the same tracks as this playlist, which was just
     * shuffled above. The mode is then shown, committed under "PLAYLIST_MODE" by enum name, and
     * announced when msg is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        Playlist targetPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        targetPlaylist = null;
        if (audioService != null) {
            targetPlaylist = audioService.getPlaylist();
        }
        if (targetPlaylist != null) {
            targetPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    doShuffle = !targetPlaylist.hasSameTracks(playlist);
                }
                if (doShuffle) {
                    targetPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so a following getShuffleMode on this thread reads
                // the new value.
                prefsEditor.commit();
            }
        }

        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }

    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL resets the icon and uses the inactive accent color,
     * SHUFFLE keeps the icon and uses playColor. The view is looked up each time, so nothing
     * happens before the controls are inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentColor;
                    break;
                case SHUFFLE:
                    tint = playColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and the activity's playlist, updates the indicator,
     * commits it under "REPEAT_MODE" and shows msg when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }

        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF uses the plain icon in the accent color, ONE_TRACK the
     * repeat-one icon in playColor, ALL_TRACKS the plain icon in playColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = playColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = playColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mode preferences live in the named file "com.sylavia.songs.AudioActivity", separate from the
     * per-activity preferences that hold the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sylavia.songs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatMode supplies OFF when the key is missing, the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored name no longer matches a RepeatMode constant; a missing key
     * yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatMode for shuffle: a missing key yields SEQUENTIAL, and an unknown stored
     * name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the title text. The scroll offset
     * is read from the dialog only while it is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops the blink and forces the current-time view visible, since a blink may have left it
     * invisible. Nothing happens while currentTimeView is still null.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playlist state are saved on every pause, so a later
     * restoreListScroll starts where the user left off.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any track-info fetch so its callback cannot show a dialog for a destroyed activity,
     * and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the contentAdLayout container with a banner.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first completely visible row, or 0 when none is, and the playlist's player state
     * and current index, in this activity's private preferences. Nothing is written before the
     * layout manager exists.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to 0; called from refreshPlaylistAdapter after the
     * adapter gets its playlist.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Request 50 returns from the system write-settings screen. If the permission is now granted
     * the stored request continues to the storage step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestId != -1 && pendingRequestTrack != -1) {
                    requestWriteStorageFor(pendingRequestId, pendingRequestTrack);
                }
            } else {
                pendingRequestId = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the request types from requestWriteStorageFor, mapped to
     * ringtone types 1, 2 and 4 as there. A grant sets the sound for the stored track, and the
     * pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int trackIndex = pendingRequestTrack;
                        setRingtoneFor(trackIndex, 1);
                    }
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int trackIndex = pendingRequestTrack;
                        setRingtoneFor(trackIndex, 2);
                    }
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        int trackIndex = pendingRequestTrack;
                        setRingtoneFor(trackIndex, 4);
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestId = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind in progress, so a second start before onServiceConnected
        // does not bind twice.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // Registration goes through localBroadcastManager, which onCreate sets before the first
        // onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylavia.songs.Audio629640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the idle state; onServiceConnected calls it again
        // with the service.
        refreshPlaybackUi();

    }

    /**
     * Undoes everything onStart set up. The views are cleared so they are looked up again after
     * the next start. A playlist that can expand is saved first unless the manager is saving or
     * expanding.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio629640_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task reads this activity's fields, so it is cancelled when the activity
        // stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens while a bind is only pending, because bindService has already
        // registered playerConnection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTitleBlink();
        titleView = null;
        seekBar = null;

        // Any refresh progress is collapsed; a later expansion result shows it again through
        // showRefreshAction.
        hideRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and drops any request waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Records that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to an expandable playlist the banner refreshes. An EXPANDED status triggers a
     * fresh expansion, and a SAVED status reloads the file only if it is older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629640_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, small enough for int arithmetic
                // before widening to long.
                long maxAgeMillis24hours = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMillis24hours);
            }
        }
    }

    /**
     * Asks the manager service to load "Audio629640_playlist.json"; the maximum age is passed
     * through for the manager to judge staleness. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.sylavia.songs.Audio629640.PlaylistManager.action.LOAD", null, this, Audio629640_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629640_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.sylavia.songs.Audio629640.PlaylistManager.action.SAVE", null, this, Audio629640_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629640_playlist.json");
        // The playlist is placed in the manager's static slot before the service starts, since the
        // SAVE intent itself carries only the file name.
        Audio629640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the resource path, current modes and this class name as id,
     * parks it in the manager's slot, and starts expansion from the four resource arrays with
     * saving afterwards. The PLAYLIST_EXPANDED broadcast then replaces the activity's playlist.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.sylavia.songs.Audio629640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629640_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629640/playlist_1075329_794668_629640";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Playlist pendingPlaylist = expander.build();
        Audio629640_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629640_track_files);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629640_track_titles);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629640_track_descriptions);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629640_track_types);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629640_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows from the start of expansion until the EXPANDED or ERROR_EXPANDING
        // broadcast hides it.
        showRefreshAction();
    }

    /**
     * A title color of -1 means no swatch color, leaving the controls' background unchanged; the
     * body color is passed on to applyThemeColors, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleTextColor, int swatchBodyTextColor) {
        if (swatchTitleTextColor != -1) {
            toolbarColor = swatchTitleTextColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchBodyTextColor);
    }

    // -1 means: take the play color from the toolbar theme
    private void applyThemeColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                swatchBodyTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
                playColor = swatchBodyTextColor;
            }
        } else {
            playColor = swatchBodyTextColor;
        }
        // The accent starts as playColor and becomes the toolbar theme's inactive variant of it
        // when a toolbar theme is set. When the input is -1 and no theme exists, playColor keeps
        // its previous value.
        accentColor = playColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), playColor);
        }
        ImageView button;
        ImageView statusIndicator;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);

        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(playColor);
        }
        trackView = (TextView) findViewById(R.id.time_current);
        if (trackView != null) {
            trackView.setTextColor(playColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        statusIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (statusIndicator != null) {
            statusIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        statusIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (statusIndicator != null) {
            statusIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        trackView = (TextView) findViewById(R.id.time_total);
        if (trackView != null) {
            trackView.setTextColor(playColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in order: broadcast manager, title, inflated controls, button listeners,
     * list, restored state, playlist source, then colors. The broadcast manager must exist before
     * onStart registers receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629640_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep
            // the id given in that layout.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and elsewhere, so the audio_main layout
        // must contain the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleIndex == -1) {
            fallbackTitleIndex = ColorHelper.getAccentColor(this);
        }

        boolean trackInfoPending;
        // Restores track-info and refresh state. A saved pending item counts as pending track info
        // even if the dialog flag was false.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A saved title is reapplied straight away so the title does not flash no_track
                // before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay request is read only on a fresh creation, so a recreated activity does
            // not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, a fresh start only works out whether the list
        // is expandable, and a restored one keeps its bundle flags; progress shows only during
        // expansion.
        if (Audio629640_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio629640_track_types, R.array.Audio629640_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio629640_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // When idle, an expandable list is loaded from its saved file, with an age limit of
            // 86,400,000 ms (24 hours) or 0 when track info is showing or pending. A
            // non-expandable list is built from the resource arrays at once and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629640_track_types, R.array.Audio629640_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629640/playlist_1075329_794668_629640";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio629640_track_files, R.array.Audio629640_track_titles, R.array.Audio629640_track_descriptions, R.array.Audio629640_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored at creation.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take playColor from the toolbar theme, since no swatch exists
        // yet.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; dismissing it by OK or cancel clears showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so
     * the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is prepared, hiding each optional
     * section's heading, rule and text when its value is empty. Dialog 3 starts the fetch for
     * pendingTrackInfo each time it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String titleText = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                titleText = trackInfoTitle;
                            }
                        }
                        textView.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hairline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hairline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hairline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hairline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hairline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before then would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // The description is the last section, so returning early here skips
                            // nothing.
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hairline != null) {
                            hairline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch server metadata unless isNewTrackInfo rejects the uri, in which
            // case empty metadata is shown at once. Other items read their info from the bundled
            // asset or from the remote uri.
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null) {
                boolean isLiveStream = audioItem.source.isLiveStream();
                if (isLiveStream) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingTrackInfo = audioItem;
                        MetadataFetchTask.LoadListener trackInfoResultHandler = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only a page that does not parse (-1) or an HTTP error (-3) is
                                // kept, so that isNewTrackInfo skips it next time.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoResultHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfo = audioItem;
                    // The callback is built with this activity and the item and handed to
                    // whichever info task runs below.
                    TrackInfoCallback trackInfoResultHandler = new Audio629640$17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoResultHandler);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths join the playlist folder and the item uri. Example:
                            // folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty
                            // folder gives just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioExc) {
                            ioExc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            // The failure cleanup is posted to the handler, so removeDialog runs
                            // after the current dialog preparation has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio629640.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoResultHandler);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                }
            } else {
                // Without a pending item the progress dialog is removed and an error is shown,
                // again posted to run after preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio629640.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for a non-null url that differs from the stored lastBadHtml string; a null url
     * returns false.
     */
    private boolean isNewTrackInfo(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the cache service is bound and the non-empty key maps to a path where a file
     * exists.
     */
    private boolean isCachedFilePresent(String key) {
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists();
    }

    /**
     * Clears the fetch state, then posts the UI work to the handler built on the activity's
     * thread, since task callbacks may arrive from elsewhere. It fills the trackInfo fields from
     * the item and metadata and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusText = "";
                    if (trackMetadata != null) {
                        // Empty metadata is recognized by identity with TrackMetadata.empty().
                        // Otherwise a song title is appended after two line breaks, for example
                        // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                        if (trackMetadata != TrackMetadata.empty()) {
                            String lineBreak = System.getProperty("line.separator");
                            if (trackMetadata.getSongTitle().length() > 0) {
                                trackInfoTitle = audioItem.title + lineBreak + lineBreak + trackMetadata.getSongTitle();
                            }
                            else {
                                trackInfoTitle = audioItem.title;
                            }
                            StringBuilder descriptionBuilder = new StringBuilder();
                            // The status block lists online or offline, current and unique
                            // listeners, peak listeners, maximum listeners and bitrate, one per
                            // line, and is shown in the shoutcast section.
                            descriptionBuilder.append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                            descriptionBuilder.append(lineBreak);
                            descriptionBuilder.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners));
                            descriptionBuilder.append(lineBreak);
                            descriptionBuilder.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
                            descriptionBuilder.append(lineBreak);
                            descriptionBuilder.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
                            descriptionBuilder.append(lineBreak);
                            descriptionBuilder.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
                            statusText = descriptionBuilder.toString();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                            statusText = "";
                        }
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        statusText = "";
                    }
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * The current-time view is looked up lazily and cached; the text is dropped if the layout has
     * no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved and restored with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the playback controls. The seek bar is looked up each time because onStop clears
     * it. With the service holding this playlist, the bar is enabled, sized to the duration,
     * positioned, and polled while playing; otherwise everything resets to the idle no_track
     * state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only while it is unset or shows no_track, so an error
                    // or title text set by a broadcast stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String progressText = "";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        progressText = TimeFormatter.format(duration);
                    } else {
                        progressText = "0:00";
                    }
                    setTotalTimeText(progressText);

                    if (audioService.isPlaying()) {
                        // Each call posts another poll, so calls made while playing can leave more
                        // than one progress loop running until playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. User drags seek the service only while
                // this playlist is the service's; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, the service comes from the reference object held by the binder. The UI is
     * rebuilt, the blink restarts for a paused service, and the two playlists are reconciled
     * before any autoplay request is consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaying()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A non-empty service list that is the same as ours replaces the
                        // activity's copy, so both sides share one object and its current track.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // the service has no playlist yet
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }

                    if (autoPlayTrack >= 0) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Same rule as in refreshPlaylistAdapter: a stopped service plays the
                        // requested track, a paused one only for a different list, and the request
                        // is consumed.
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else {
                        if (autoPlayPending) {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Pushes newly loaded results into the service. If the service holds a list that no longer
     * matches and is not the same as results, nothing is pushed. Otherwise the service's current
     * track is located in results and selected there, the player state is copied, and results
     * become the service's playlist.
     */
    private void syncServicePlaylist(Playlist results) {
        if (audioService != null && results != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verify();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(results)) {
                        return;
                    }
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // A stored index is kept only if it still points at the track the service is
                    // playing. Otherwise the track is searched by item, then by uri; for example a
                    // track at index 3 of the old list found at index 5 of results selects 5.
                    if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            oldTrackIndex = results.indexOf(currentAudio);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = results.indexOfUri(currentAudio.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the results' own current
                    // index.
                    if (results.isValidIndex(oldTrackIndex)) {
                        results.setCurrentIndex(oldTrackIndex);
                    }
                }
                results.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(results);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the track, hands the playlist to the service and asks it to play that index. The
     * track must exist in the adapter, and nothing happens without a service. titleView is cleared
     * so the next title update looks the view up again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = listAdapter != null ? listAdapter.getItem(trackIndex) : null;
        if (audio != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                titleView = null;
                // The play intent is also used to bind when no binding exists; onServiceConnected
                // then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Routes the control buttons. Play gives the service this playlist and starts the playlist's
     * current index. Previous and next go to the service only while it holds this playlist;
     * otherwise they just move the local selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
                // announcing each change with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: // go to single track mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // go to loop all tracks mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Set only by cacheConnection. While it is null, download and delete actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private CacheBinding cacheServiceHandle;

    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;


    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect the cache service selects "audio_cache.dat" and then preloads
     * "Audio629640_cache.dat"; disconnect clears the bound flag and the handle but not
     * cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Audio629640_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time view and flips the flag. The flag starts
                // false, so the first tick hides the view and the second shows it.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;
    private PlayerType playerType = PlayerType.STREAM;

    private int displayRotation = -1;

    /**
     * Creates the adapter on first use, with this activity as context, context-menu listener and
     * click listener, and later just swaps its playlist, then restores the scroll. With the
     * service connected, any autoplay request is consumed here; without it the request waits for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629640));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null) {
            Playlist servicePlaylist = null;
            if (audioService == null) {
                return;
            }
            servicePlaylist = audioService.getPlaylist();
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // A stopped service always plays the requested track. A paused one does so only
                // for a different playlist, so a paused session of this list is not restarted.
                // Either way the request is consumed.
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else {
                // A pending request to start from the top follows the same stopped and paused
                // rules as a requested track, using index 0.
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrackAt(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }


    }

    /**
     * False unless both the service and the playlist exist and the service's playlist is the same
     * as this one.
     */
    private boolean isCurrentPlaying() {
        boolean isCurrentPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                isCurrentPlaying = playlist.isSameAs(audioPlaylist);
            }
        }
        return isCurrentPlaying;
    }

    /**
     * Request type and track index carried across permission dialogs, the settings screen and
     * permission results; -1 in both means nothing is pending.
     */
    private int pendingRequestId = -1;
    private int pendingRequestTrack = -1;

    /**
     * Gate the ringtone, notification, alarm and share entries in both the context menu and its
     * handler; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Each context item's id is the track index and its group is the action: 6 track info, 1
     * ringtone (only with telephony), 2 notification, 3 alarm, 4 share. Invalid indices get no
     * menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // An id of -1 carries no track index, so the superclass handles the item.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuId);
                if (audioItem != null) {
                    pendingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound actions first need write-settings access, via the settings screen if missing,
            // then storage permission, before setRingtoneFor runs.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageFor(1, menuId);
                    } else {
                        requestWriteSettingsFor(1, menuId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageFor(2, menuId);
                    } else {
                        requestWriteSettingsFor(2, menuId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageFor(3, menuId);
                    } else {
                        requestWriteSettingsFor(3, menuId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            // Share text is built as in the share option; an empty result falls
                            // back to the color name.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorHelper.getColorName(this, fallbackTitleIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it afterwards. A PLAY
            // intent for that track and a pending intent that reloads the saved playlist travel
            // with the download request. IdGenerator supplies distinct request codes so the two
            // pending intents are not merged.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        String uri = audioItem.uri;
                        int requestCode = IdGenerator.next();
                        Playlist editPlaylist = playlist;
                        String autoPlayTitle = audioItem.title;
                        Intent autoPlayPlayerIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayPlayerIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", menuId);
                        autoPlayPlayerIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                        if (editPlaylist != null) {
                            autoPlayPlayerIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", editPlaylist.id);
                        }
                        autoPlayPlayerIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629640_PlaylistManager.getPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayPlayerIntent.putExtra("com.sylavia.songs.extra.TITLE", autoPlayTitle);
                        }

                        Intent loadIntent = Audio629640_PlaylistManager.buildLoadIntent(this, "Audio629640_playlist.json");
                        autoPlayPlayerIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayPlayerIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sylavia.songs.extra.FROM_URI", uri);
                                intent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                                intent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download without autoplay, through the bound cache service or else
            // by an intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; otherwise the action does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrackAt(menuId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this playlist is the one the service holds and the
                // row is its current one. Otherwise the menu action does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stop follows the same rule as pause: only the current row of the service's playlist.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the service's current row, resets playback to the start and zeroes the cached
            // size if the cache is bound. Other rows only get their size zeroed, and only with the
            // cache bound. The list redraws after either change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean clearing = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(menuId), 0);
                        }
                        clearing = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(menuId), 0);
                        clearing = true;
                    }
                    if (clearing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or otherwise with a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-touch dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then acts at once if storage permission is held, mapping types 1, 2, 3
     * to ringtone types 1, 2, 4. Otherwise it shows a rationale dialog or requests directly with
     * requestType as the code, and onRequestPermissionsResult finishes.
     */
    private void requestWriteStorageFor(int requestType, int menuId) {
        pendingRequestId = requestType;
        pendingRequestTrack = menuId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pendingRequestId, which
                                        // equals the requestType recorded above.
                                        ActivityCompat.requestPermissions(Audio629640.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestId = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    default:
                                        pendingRequestId = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestId = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                setRingtoneFor(menuId, 1);
                break;
            case 2:
                setRingtoneFor(menuId, 2);
                break;
            case 3:
                setRingtoneFor(menuId, 4);
                break;
            default:
                break;
        }
        pendingRequestId = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Records the request and asks whether to open the system write-settings screen for this
     * package. The positive answer opens it with code 50, and onActivityResult continues; any
     * other answer or a cancel drops the request.
     */
    private void requestWriteSettingsFor(int requestType, int menuId) {
        pendingRequestId = requestType;
        pendingRequestTrack = menuId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestId = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.sylavia.songs"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestId = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestId = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that external storage is mounted, the playlist and item exist, the item is
     * not a live stream and, for type 1, that the device has telephony. Then SetRingtoneService
     * receives the item, folder and type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFor(int menuId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(menuId) ? playlist.getItem(menuId) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent setterIntent = new Intent(this, SetRingtoneService.class);
                    setterIntent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setterIntent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setterIntent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setterIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameResId);
    }

    /**
     * Assumes telephony when the manager is unavailable; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        boolean telephonyDetected = true;
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phoneMgr != null) {
            if (phoneMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyDetected = false;
            }
        }
        return telephonyDetected;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Formats an item for sharing inside the listening_to template. Example: title "Song", artist
     * "A", year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)". A shareable item
     * adds a space and its uri. With no title the uri alone is used, and a null item yields the
     * template with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Negative indices, such as a row with no position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent(); getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonEnabled = false;
        if (isPlaying) {
            if (isCurrentPlaying()) {
                buttonEnabled = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
