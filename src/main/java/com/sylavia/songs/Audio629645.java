package com.sylavia.songs;

import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

/**
 * Handles the transport buttons and indicators through onClick, row taps through onItemClick
 * (which plays the tapped row) and row long-presses through onCreateContextMenu, with the adapter
 * as the source of the last two.
 */
public class Audio629645 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set in onCreate. Several handlers call recyclerView.getAdapter() with no null check, so they
     * assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so updates arrive only while the screen is
     * started. It mirrors the service's state, position, now-playing text and errors into the
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This returns false while the service is not yet bound or no playlist is loaded, and
            // also while the service plays some other playlist, so those broadcasts never touch
            // this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as an enum constant name. valueOf throws
                // IllegalArgumentException for a name that is not a PlayerState constant, and
                // NullPointerException when the extra is missing.
                String stateString = intent.getStringExtra("com.sylavia.songs.extra.STATE");
                intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state)
                {
                    case Stopped:
                        // onStop clears seekBar, so the view may have to be looked up again here
                        // before it can be reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();

                        // A real title is cleared when playback stops, but the no-track
                        // placeholder is left as it is. Example: a title of "Song" becomes "",
                        // while the no_track text stays on screen.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitleText("");
                        }

                        break;

                    // While the next track loads, the title shows the service's now-playing text
                    // and the pause button replaces play. Progress restarts at 0:00 because the
                    // new duration is not known yet.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // updateSeekBar reads the new duration and position and starts the
                    // once-a-second progressUpdater. That is why the Playing case does not touch
                    // the seek bar itself.
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // A paused player shows the play button and starts blinking the current time.
                    // Stopped, Preparing and Playing each call stopBlinking, which ends the blink.
                    case Paused:
                        updatePlayControls(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change rebinds all rows, so each row is redrawn against the
                // service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until a seek bar has been found. The position is
                // applied both to the bar and to the current-time label.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Null or empty text becomes the no_track placeholder. Any other text is blanked
                // if the player is stopped and the title currently shows something other than the
                // placeholder, so a stopped player does not show a stale title.
                String titleText = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
                boolean nullOrEmpty = ((titleText == null) || (titleText.length() == 0));

                if (nullOrEmpty)
                {
                    titleText = getString(R.string.no_track);
                }

                else if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        titleText = "";
                    }
                }

                setTrackTitleText(titleText);
            }

            else if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.sylavia.songs.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title line with its message, and statusText records
                // that message. A broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.sylavia.songs.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Registered in onStart. LOADED and EXPANDED both adopt the manager's current playlist, keep
     * the screen's repeat and shuffle modes on it, merge the service's current track into it and
     * redraw. LOADED also saves the result and resumes the pause blink, while EXPANDED closes the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistMatches;

                // Decided before the field is replaced below, so it compares against the playlist
                // this screen showed until now. A service with no playlist counts as a match, so
                // the loaded list can become its playlist.
                if (audioService == null)
                {
                    playlistMatches = false;
                }

                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.matches(playlist)))
                    {
                        playlistMatches = true;
                    }

                    else
                    {
                        playlistMatches = false;
                    }
                }

                // The modes come from preferences first and fall back to the outgoing playlist, so
                // they are read before the field is replaced. The new list therefore keeps the
                // user's modes and not whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager service leaves its result in this static slot. When it is null there
                // is nothing to adopt, and the broadcast changes nothing.
                Playlist pl = Audio629645_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When this runs, playlist already refers to the new list, so
                    // mergeCurrentPlaylist compares the service's playlist against it. If the
                    // service is bound, the new list is also handed to the service.
                    mergeCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the list back with the modes and the merged
                    // current track just applied.
                    savePlaylist();

                    // The service receives the new object only if it had no playlist or played
                    // this screen's previous one. A service busy with some other playlist is left
                    // alone.
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this list resumes the time blink. updateSeekBar
                    // does not start the blink, so it is restarted here.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file cannot be used, the playlist is built again by expansion.
                // That starts the refresh spinner and ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }

            else if ("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same match test as in the LOADED branch, and it must also run before
                // playlist is replaced.
                boolean playlistMatches;

                if (audioService == null)
                {
                    playlistMatches = false;
                }

                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.matches(playlist)))
                    {
                        playlistMatches = true;
                    }

                    else
                    {
                        playlistMatches = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio629645_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // This runs even when the manager left no playlist, so the spinner started by
                // expandPlaylist always closes once expansion ends.
                collapseRefreshAction();
            }

            else if ("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds the name of a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING is acted on; it closes the spinner so a failed refresh does
                    // not keep spinning.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The refresh item of the options menu while needRefreshAction holds. It stays null before the
     * menu is built or after the item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when expandRefreshAction runs before the menu exists. onCreateOptionsMenu then expands
     * the spinner, and onSaveInstanceState keeps the request across a restart.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded from resources. Only then does the options menu keep
     * its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * The track-info dialog's text fields, its open flag and its scroll position are all saved in
     * onSaveInstanceState and read back in onCreate. That lets the managed dialog show the same
     * content after a restart.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null from the menu tap until a fetch
     * callback or a cancel clears it, and it is saved so a restart can fetch it again.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * These views are looked up lazily by the setters below. onStop nulls seekBar and
     * trackTitleText so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;

    /**
     * When true, a service connection or refreshPlaylistView plays the first track. onCreate sets
     * it to false, and both places clear it once they have handled it.
     */
    private boolean reloadOnConnect;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set in playerConnection when the bind completes and cleared in onDestroy. Every use checks
     * it for null, because commands can arrive before the bind or after teardown.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop. With serviceBound, it keeps
     * onStart from binding twice while a bind is still in flight.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629645_activity_title);
    }

    private static String getAnalyticsEvent()
    {
        return "Audio_event".toLowerCase();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * These three codes serve both as permission request codes and as the pending action.
     * setRingtoneWithPermission and onRequestPermissionsResult map them to the TYPE values below.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * The request code for the system write-settings screen. onActivityResult uses it to resume
     * the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * The sound type sent to SetRingtoneService as RINGTONE_TYPE. getSoundTypeLabel accepts only
     * these three values.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * One of the three request codes above while a permission step is under way, or -1 when
     * nothing is pending. Every dialog path that declines or cancels resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the chosen track, the second argument of
     * setRingtoneWithPermission. -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Filled with the accent color in onCreate. The share paths pass it to
     * ColorHelper.getColorName to build fallback text when a track yields none.
     */
    int defaultSourceId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created on first use and reused, so a new message replaces the text of the
     * one on screen instead of queueing another.
     */
    private Toast toast = null;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Ids for the managed dialogs: the finished track-info sheet, and the progress dialog shown
     * while the info is fetched.
     */
    private static final int DIALOG_STATION_INFO = 2;
    private static final int DIALOG_GETTING_STATION_INFO = 3;

    /**
     * Mirrors the title text even while the view is missing. It is saved across restarts and
     * compared with the no_track placeholder to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * The tint for active controls (primaryColor) and for inactive indicators (secondaryColor).
     * applyToolbarTheme recomputes both, and the indicator updaters choose between them.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private Playlist playlist;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareOnActionBar = true;

    /**
     * The blink phase. Each timer tick shows the time when it is true, hides it when it is false,
     * and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, which is the main thread. Runnables that
     * fetch callbacks post to it therefore touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private int screenRotation = -1;

    /**
     * The row to start playing, taken from the AutoPlayTrack extra on first creation only, or -1.
     * It is consumed once, either when the service connects or when the playlist view refreshes,
     * whichever can act first.
     */
    private int autoPlayTrack = -1;
    /**
     * The fetch that is currently running for the track-info dialog. It is cancelled in onDestroy
     * or when the progress dialog is cancelled, and cleared by every fetch callback.
     */
    TrackInfoTask trackInfoTask;
    private CacheBinding cacheBinding;
    private PlaylistCacheSync cacheSyncTask;

    /**
     * Written by MetadataLoadListener.onError and read by isNewHtml. isNewHtml compares it with an
     * item's URI, and a live stream whose URI equals it skips a fresh metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * When the cache service connects, it is told which cache file to use and to preload this
     * screen's cache file. The context-menu cache actions then call it directly instead of sending
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Audio629645_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private AudioCacheService audioCacheService;

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second while the service is playing and reschedules itself only when isPlaying
     * is still true, so it stops by itself on pause or stop. A position of -1 means unknown: the
     * label shows 0:00 and the SeekBar clamps the progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The order is the saved preference, then the playlist, then the service, then OFF.
     * loadSavedRepeatMode falls back to OFF whenever preferences exist but the key is missing, so
     * the later steps run only when no preferences can be had.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }

            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }

            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }

            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The key is written by setRepeatMode. valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * The shuffle mode is stored under the PLAYLIST_MODE key by setShuffleMode. valueOf throws for
     * text that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * The preferences file is named, so its modes survive independently of the per-activity
     * preferences that saveListScroll writes through getPreferences.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.sylavia.songs.AudioActivity", MODE_PRIVATE);
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the
     * service is unavailable it returns true, and the ringtone entry is then offered.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * From Android 6.0 (API 23) changing system sounds needs the user to grant WRITE_SETTINGS in
     * system settings. On earlier versions the install-time permission is taken as enough.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        else
        {
            return true;
        }
    }

    /**
     * If the menu has not been built yet, the request is remembered, and onCreateOptionsMenu
     * expands the spinner once refreshItem exists.
     */
    private void expandRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }

        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * This clears a deferred request as well, so a later menu rebuild does not restart a spinner
     * for an operation that has already finished.
     */
    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row (0 when no
     * row is fully visible), the playlist's player state name and its current index in the
     * activity's own preferences.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only listIndex is read back here. The player state and current track written by
     * saveListScroll are not used by this method.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * False without a bound service or a loaded playlist. Otherwise Playlist.matches decides
     * whether the service is playing this screen's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        if ((audioService == null) || (playlist == null))
            return false;

        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the SAVE
     * action finds it when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.sylavia.songs.Audio629645.PlaylistManager.action.SAVE", null, this, Audio629645_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629645_playlist.json");
        Audio629645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll. When the service is bound it acts on a pending autoplay or reload: it plays only if
     * the service is stopped, or paused on another playlist. Example: service paused on this list
     * and autoPlayTrack 3 means nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629645));
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistMatches)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else if (reloadOnConnect)
            {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistMatches)))
                {
                    playTrack(0);
                }

            }

            else
            {
                // Nothing is pending, so the flags are left as they are.
                return;
            }

            reloadOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView.NO_POSITION is -1, and a tap that resolves to no row is ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstStart = true;

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row, and onContextItemSelected decodes both. An out-of-range row
     * adds nothing, and the ringtone entry appears only on devices that hasTelephony accepts.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (!playlist.isValidIndex(position))
                return;

            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneMenuEnabled) && (hasTelephony()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * With a title the text is the title followed by any known artist, album and year in
     * parentheses: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Cacheable items
     * then get a space and their URI appended. Without a title the URI alone is used, and with
     * neither the result is empty.
     */
    private String buildListeningTo(AudioItem item)
    {
        String sendText = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    sendText = title + " (";

                    if (hasArtist)
                    {
                        sendText += artist;

                        if (hasAlbum)
                        {
                            sendText += ", " + album;
                        }

                        if (hasYear)
                        {
                            sendText += ", " + year;
                        }
                    }

                    else if (hasAlbum)
                    {
                        sendText += album;

                        if (hasYear)
                        {
                            sendText += ", " + year;
                        }
                    }

                    else if (hasYear)
                    {
                        sendText += year;
                    }

                    sendText += ")";
                }

                else
                {
                    sendText = title;
                }

                if (item.isCacheable())
                {
                    if (sendText.length() > 0)
                    {
                        sendText += " ";
                    }

                    sendText += item.uri;
                }
            }

            else
            {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    sendText = item.uri;
                }
            }
        }

        return sendText;
    }

    /**
     * Wraps the text from buildListeningTo in the listening_to format string.
     */
    private String buildListeningText(AudioItem item)
    {
        String itemString = buildListeningTo(item);
        return getString(R.string.listening_to, itemString);
    }

    private void showToast(String text)
    {
        // Null or empty messages show nothing, which lets setShuffleMode and setRepeatMode pass
        // null to stay silent.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 asks for the toolbar theme's text color. If no toolbar theme is set, the
     * current primaryColor is kept. The inactive color is derived from the primary one through the
     * toolbar theme, or equals it without one. The locals below shadow the same-named fields, so
     * the cached view fields are not filled here.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                primaryColor = textColor;
            }
        }

        else
        {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar's background as it is. The title color goes to
     * applyToolbarTheme, where -1 means the color is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony if a ringtone is asked for. Each failure shows a toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the sound type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setSystemSound(int position, int type)
    {
        if (isStorageMounted())
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;

            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }

            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if ((!hasTelephony()) && (type == TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                String folder = playlist.folder;

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", folder);
                intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }

            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a TYPE value into its label for the error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        int resId = 0;

        switch (type)
        {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * The item id is the row position. An id of -1 goes to the superclass. Groups 11 to 19 handle
     * row download, cache and player actions. Cases that break instead of returning (11, 14 and
     * 15) reach the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Only the item is recorded here. The managed progress dialog starts the actual fetch
            // in onPrepareDialog, which also lets a restart resume it.
            case 6: // track info
            {
                if (this.playlist == null)
                    return true;

                AudioItem propsItem = this.playlist.getItem(position);

                if (propsItem != null)
                {
                    pendingTrackInfoItem = propsItem;
                    showDialog(DIALOG_GETTING_STATION_INFO);
                }
            }

            return true;

            // WRITE_SETTINGS comes first. Without it the system settings screen opens, and
            // onActivityResult continues with the storage-permission step, so the same pending
            // code and row flow through both steps.
            case 1: // ringtone
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }

                    else
                    {
                        requestWriteSettingsWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
            }

            return true;

            case 2: // notification sound
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    }

                    else
                    {
                        requestWriteSettingsWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
            }

            return true;

            case 3: // alarm sound
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    }

                    else
                    {
                        requestWriteSettingsWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    }
                }
            }

            return true;

            case 4: // share
            {
                if (this.shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem shareItem = this.playlist.getItem(position);

                        if (shareItem != null)
                        {
                            String sendText = buildListeningText(shareItem);

                            if (sendText.length() == 0)
                            {
                                // The fallback text names the accent color through
                                // ColorHelper.getColorName when the item yields no text.
                                sendText = getString(R.string.listening_to, ColorHelper.getColorName(this, defaultSourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }

            return true;

            case 11: // download and play
            {
                /* Retrieve the item and check that it was defined */
                if (this.playlist == null)
                    return true;

                AudioItem selectedItem = this.playlist.getItem(position);

                if ((selectedItem == null) || (!selectedItem.isCacheable()) || (selectedItem.source.isLiveStream()))
                    return true;

                // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents
                // for the same service with equal intents and the same code would be treated as
                // one, so separate codes keep each download's play request distinct.
                int requestCode = IdGenerator.next();

                Playlist trackPlaylist = this.playlist;
                String trackTitle = selectedItem.title;

                Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);

                if (trackPlaylist != null)
                {
                    playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", trackPlaylist.id);
                }

                // The play intent carries the playlist id, the manager's action prefix and a
                // PendingIntent that loads the saved playlist file. A service started later by the
                // cache service can then rebuild the playlist on its own.
                playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629645_PlaylistManager.getActionPrefix());

                if ((trackTitle != null) && (!trackTitle.isEmpty()))
                {
                    playIntent.putExtra("com.sylavia.songs.extra.TITLE", trackTitle);
                }

                Intent loadIntent = Audio629645_PlaylistManager.createLoadIntent(this, "Audio629645_playlist.json");
                PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (pendingIntent != null)
                {
                    // A bound cache service is called directly. Otherwise the service is started
                    // with a DOWNLOAD intent that carries the same autoplay PendingIntent, so both
                    // routes start playback when the download completes.
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                    }

                    else
                    {
                        Intent cacheIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(cacheIntent);
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            break;

            case 12: // cache item
            {
                /* Retrieve the item and check that it was defined */
                if (this.playlist == null)
                    return true;

                AudioItem selectedItem = this.playlist.getItem(position);

                if ((selectedItem == null) || (!selectedItem.isCacheable()) || (selectedItem.source.isLiveStream()))
                    return true;

                // Queues the download without any play request, either directly or through a
                // DOWNLOAD intent whose AUTOPLAY extra is false.
                if (this.audioCacheService != null)
                {
                    this.audioCacheService.enqueueDownload(selectedItem.uri);
                }

                else
                {
                    Intent cacheIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selectedItem.uri);
                    cacheIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                    this.startService(cacheIntent);
                }
            }

            return true;

            case 13: // cancel download
            {
                // Cancelling needs the bound cache service. There is no intent fallback as the
                // other cache actions have.
                if ((this.playlist == null) || (this.audioCacheService == null))
                    return true;

                AudioItem selectedItem = this.playlist.getItem(position);

                if (selectedItem != null)
                {
                    this.audioCacheService.cancelDownload(selectedItem.uri);
                }

            }

            return true;

            case 14:
            case 15: // play
            {
                playTrack(position);
            }

            break;

            // Pauses only when the row is the service's current track in this screen's playlist. A
            // request for any other row is ignored, but the menu event still counts as handled.
            case 16: // Pause
            {
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean pauseCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    if (!pauseCurrentPlaylist)
                    {
                        return true;
                    }

                    boolean pauseCurrentTrack = this.playlist.isCurrentIndex(position);

                    if (!pauseCurrentTrack)
                    {
                        return true;
                    }

                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }

            }

            return true;

            case 17: // Stop
            {
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean stopCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    if (!stopCurrentPlaylist)
                    {
                        return true;
                    }

                    boolean stopCurrentTrack = this.playlist.isCurrentIndex(position);

                    if (!stopCurrentTrack)
                    {
                        return true;
                    }

                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }

            }

            return true;

            // Resets the cached size of the row's URI to 0. For the service's current track it
            // also rewinds playback to 0. The rows are redrawn when something changed; for the
            // current track that happens even without a bound cache service.
            case 18: // clear
            {
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean stopCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    boolean stopCurrentTrack = stopCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    boolean sendUpdate = false;

                    if (stopCurrentTrack)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        }

                        sendUpdate = true;
                    }

                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        sendUpdate = true;
                    }

                    if (sendUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            return true;

            // Deletes the row's cached file, directly when the cache service is bound and through
            // a DELETE intent otherwise.
            case 19: // delete item from cache
            {
                if (this.playlist == null)
                    return true;

                AudioItem selectedItem = this.playlist.getItem(position);

                if (selectedItem != null)
                {
                    if (this.audioCacheService == null)
                    {
                        Intent cacheIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }

                    else
                    {
                        this.audioCacheService.deleteItem(selectedItem.uri);
                    }
                }
            }

            return true;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        return true;
    }

    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The user is back from the system write-settings screen. If the permission is now
        // granted, the saved action resumes with the storage-permission step. Otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }

            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called with the new list after the field already holds it. If the service's list is neither
     * this one nor isSameAs it, the method returns and the service is left alone. Otherwise the
     * service's current track is carried over by index when the same item sits there, or else
     * found by identity and then by URI. Example: current item moved from index 3 to 5, so indexOf
     * gives 5. The player state is copied and the list is handed to the service.
     */
    private void mergeCurrentPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.verify();

                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int currentTrackIndex = currentPlaylist.getCurrentIndex();

                    // The service's own index is trusted only if the item at that index is the
                    // item the service reports as current.
                    if ((currentTrackIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);

                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }

                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both buttons use the same click handler, which tells them apart by the which argument. Back
     * or a tap outside the dialog goes to the cancel handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Stores the pending action first so the dialog and permission callbacks can find it later.
     * When storage permission is missing, a rationale dialog may come first, and the system's
     * answer arrives in onRequestPermissionsResult with this request code. When permission is
     * already granted, the sound is set at once and the pending action is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean reshowPermissionDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (reshowPermissionDialog)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter because the listener
                                // runs later. The field still holds the code stored on entry.
                                ActivityCompat.requestPermissions(Audio629645.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickHandler, cancelHandler);
            }

            else
            {
                ActivityCompat.requestPermissions(Audio629645.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }

        else
        {
            switch (requestCode)
            {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setSystemSound(position, TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setSystemSound(position, TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setSystemSound(position, TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending action and asks the user whether to open the system screen. Declining or
     * cancelling clears the pending action, and accepting continues in onActivityResult.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = null;

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system open the write-settings page for this
                        // app instead of the general list.
                        intent.setData(Uri.parse("package:com.sylavia.songs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickHandler, cancelHandler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:

                // An empty grantResults array means the request was interrupted, and it is treated
                // like a refusal.
                if ((grantResults.length > 0) && (grantResults [0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(pendingTrackIndex, TYPE_RINGTONE);
                }

                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:

                if ((grantResults.length > 0) && (grantResults [0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(pendingTrackIndex, TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:

                if ((grantResults.length > 0) && (grantResults [0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(pendingTrackIndex, TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared in every case, including request codes this screen does
        // not own.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A running fetch is saved, so after a restart the re-shown progress dialog can start the
        // fetch again from onPrepareDialog.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is taken from the live dialog only while it is open. Otherwise the
        // last stored value is saved.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the task keeps a late result from posting a dialog to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOnActionBar the share item is always shown on the bar with its icon. Otherwise
        // it is removed from the menu.
        if (this.shareOnActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for an expandable playlist. A spinner requested before the
        // menu existed is started now that refreshItem is set.
        if (this.needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                expandRefreshAction();
            }

        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument onCreateOptionsMenu of the base activity finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Repeat changes need a loaded playlist. Without one, handled stays false and the
            // superclass receives the item.
            case R.id.repeat_mode_off:

                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode has changed.
            case R.id.shuffle_mode_on:

                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.refresh:

                // The scroll is saved before the list is rebuilt, so the redraw after expansion
                // can return to the same rows.
                this.saveListScroll();
                this.expandPlaylist();

                this.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:

                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.share:
            {
                String sendText = "";

                // The service's now-playing text is used unless it is the placeholder, and a
                // cacheable current item adds its URI. This path does not check which playlist the
                // service plays. Without a service track, the screen's current item is used, and
                // the color-name text is the last fallback.
                if ((this.audioService != null) && (this.audioService.hasTrack()))
                {
                    String title = this.audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        sendText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isCacheable()))
                    {
                        if (sendText.length() > 0)
                        {
                            sendText += " ";
                        }

                        sendText += currentItem.uri;
                    }
                }

                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    sendText = buildListeningText(this.playlist.getCurrentItem());
                }

                if (sendText.length() == 0)
                {
                    sendText = getString(R.string.listening_to, ColorHelper.getColorName(this, defaultSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(shareIntent);

                handled = true;
            }

            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    private void updatePlayControls(boolean playing)
    {
        // The pause button shows only when the player is playing this screen's playlist. The play
        // and pause buttons are always shown one at a time.
        boolean showPauseControl = ((playing) && (isPlayingThisPlaylist()));

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseControl)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPauseControl)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll and current track on every pause, so restoreListScroll can return to
        // the same row.
        saveListScroll();

        this.retainingInstance = false;
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view cannot be found, so the title can still be
        // compared and saved.
        this.statusText = text;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleText != null)
        {
            trackTitleText.setText(text);
        }
    }

    private void stopBlinking()
    {
        // Makes the time visible again, because the blink may have stopped while the time was
        // hidden.
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // With no service, or with the service on another playlist, every control is reset to the
        // idle placeholder and the rows are redrawn.
        if ((audioService == null) || (!isPlayingThisPlaylist()))
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        else
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when the title is empty or the
                // placeholder. An error or blank title set by a broadcast is therefore not
                // overwritten.
                if ((trackTitleText == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText;

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }

                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int total = audioService.getDuration();
                // A duration of -1 is shown as 0:00 instead of being formatted.
                setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");

                // Starts the once-a-second updater. progressUpdater stops rescheduling itself once
                // the player is no longer playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            else
            {
                seekBar.setProgress(0);
            }

            SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only when this screen's playlist is the one
                    // playing. The time label follows the drag in every case.
                    if ((fromUser) && (audioService != null))
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            };

            seekBar.setOnSeekBarChangeListener(changeListener);
            updatePlayControls(audioService.isPlaying());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action. BIND_AUTO_CREATE creates the service if it is not running.
        // The result arrives in playerConnection.
        if ((!serviceBound) && (!serviceBinding))
        {
            this.serviceBinding = true;

            Intent startIntent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when onStop has released the previous one,
        // so no receiver is registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sylavia.songs.Audio629645.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Until the bind completes, this shows the idle placeholder because audioService is still
        // null.
        this.updateSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On connect the UI is refreshed and the blink resumes for a paused player. The screen's list
     * goes to a service with an empty playlist, while a matching service list replaces the
     * screen's own, so both share one object with the service's current index. A pending autoplay
     * or reload then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                else if (playlist.matches(audioServicePlaylist))
                {
                    // Adopting the service's object, rather than pushing the screen's, keeps the
                    // index and state of the service's live playlist.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());

                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistMatches)))
                    {
                        // Autoplay interrupts nothing: it starts only when the service is stopped,
                        // or paused on another playlist.
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    reloadOnConnect = false;
                }

                else if (reloadOnConnect)
                {
                    playTrack(0);
                    reloadOnConnect = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves only an expandable playlist, and only when the manager is not already saving or
        // expanding, so this save does not overlap its work.
        if ((playlistExpandable) && (!Audio629645_PlaylistManager.isSavingOrExpanding(this)))
        {
            this.savePlaylist();
        }

        // The background sync reads activity fields, so it is cancelled before the service and
        // views go away.
        if (this.cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ((this.serviceBound) || (this.serviceBinding))
        {
            // A binding still in progress is released as well, so the next onStart can bind
            // again. The views below are dropped so the next onStart looks them up again.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleText = null;
        this.seekBar = null;
        this.stopBlinking();
        this.collapseRefreshAction();
    }

    private boolean hasCachedFile(String filePath)
    {
        boolean fileExists = false;

        // Returns false without a bound cache service or with an empty path. Otherwise the cache
        // service resolves the name to a full path, which is checked on disk.
        if ((this.audioCacheService != null) && (filePath != null) && (filePath.length() > 0))
        {
            File file = new File(this.audioCacheService.getItemPath(filePath));
            fileExists = file.exists();
        }

        return fileExists;
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null value that differs from the last stored page. Null is never new.
        return ((html != null) && (!html.equals(this.lastBadHtml)));
    }

    /**
     * A null metadata, or the TrackMetadata.empty() instance itself (compared by reference), gives
     * only the item title and an empty stream section. Otherwise the song title follows the title
     * after two line separators: "Song" and "Live" give "Song\n\nLive" with Android's "\n"
     * separator. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem propsItem, TrackMetadata metadata)
    {
        if ((metadata == null) || (metadata == TrackMetadata.empty()))
        {
            this.trackInfoTitle = propsItem.title;
            this.trackInfoShoutcast = "";
        }

        else
        {
            String LS = System.getProperty("line.separator");

            String songTitle = metadata.getSongTitle();

            if (songTitle.length() > 0)
            {
                this.trackInfoTitle = propsItem.title + LS + LS + metadata.getSongTitle();
            }

            else
            {
                this.trackInfoTitle = propsItem.title;
            }

            // A status of 0 shows the offline text, and any other value the online text.
            String status = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

            // Five lines separated by the platform line separator: status, current and unique
            // listeners, peak, maximum and bitrate, each filled in by its string resource.
            this.trackInfoShoutcast = status + LS +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LS +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LS +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + LS +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = propsItem.description;
    }

    private void showTrackInfo(final AudioItem propsItem, final TrackMetadata metadata)
    {
        // The fetch state is cleared at once, while the dialog swap is posted to the main thread
        // through handler.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_STATION_INFO);

                    applyTrackInfo(propsItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_STATION_INFO);

                    isNewHtml(propsItem.uri);
                }
            });
        }
    }

    /**
     * The fetch callback for non-stream items. It receives the tags read from the file and posts a
     * success runnable.
     */
    private class TrackInfoCallback implements com.sylavia.songs.TrackInfoCallback
    {
        private final AudioItem pendingItem;
        private final Activity activity;

        TrackInfoCallback(Activity activity, AudioItem pendingItem)
        {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        @Override
        public void onTrackInfo(TrackDetails tags)
        {
            // The details are the tags that were read, a line each.
            String details = "";
            // Missing or empty tags are skipped, and null tags give empty details. Example: title
            // "T", artist "A", no album, year "1999" gives "T", "A" and "1999" on three lines.
            for (String tag : (tags != null) ? new String[] {tags.title, tags.artist, tags.album, tags.year} : new String[0])
            {
                if ((tag != null) && (tag.length() > 0))
                {
                    details += ((details.length() > 0) ? System.getProperty("line.separator") : "") + tag;
                }
            }
            AudioItem propsItem = pendingItem;
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null)
            {
                TrackInfoSuccessRunnable runnable = new TrackInfoSuccessRunnable(activity, propsItem, details);
                handler.post(runnable);
            }
        }
    }

    /**
     * The fetch callback for live streams. A result posts a success runnable, while a cancel or an
     * error posts the title-only dialog.
     */
    private class MetadataLoadListener implements MetadataFetchTask.LoadListener
    {
        private final AudioItem pendingItem;
        private final Activity activity;

        MetadataLoadListener(Activity activity, AudioItem pendingItem)
        {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata)
        {
            AudioItem propsItem = pendingItem;
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null)
            {
                MetadataSuccessRunnable runnable = new MetadataSuccessRunnable(activity, propsItem, metadata);
                handler.post(runnable);
            }
        }

        public void onDataLoadCanceled()
        {
            AudioItem propsItem = pendingItem;
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null)
            {
                MetadataErrorRunnable runnable = new MetadataErrorRunnable(activity, propsItem);
                handler.post(runnable);
            }
        }

        @Override
        public void onError(String html, int code)
        {
            // Only a page that does not parse (-1) or an HTTP error (-3) is kept.
            if ((code == -3) || (code == -1))
            {
                lastBadHtml = html;
            }

            AudioItem propsItem = pendingItem;
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null)
            {
                MetadataErrorRunnable runnable = new MetadataErrorRunnable(activity, propsItem);
                handler.post(runnable);
            }
        }
    }

    /**
     * Static, and holding the Activity it was given. The instanceof check guards the cast and also
     * skips a null activity.
     */
    private static class TrackInfoSuccessRunnable implements Runnable
    {
        private final Activity activity;
        private final AudioItem propsItem;
        private final String details;

        TrackInfoSuccessRunnable(Activity activity, AudioItem propsItem, String details)
        {
            this.activity = activity;
            this.propsItem = propsItem;
            this.details = details;
        }

        @Override
        public void run()
        {
            if ((this.activity instanceof Audio629645))
            {
                Audio629645 audioActivity = (Audio629645)this.activity;
                audioActivity.removeDialog(DIALOG_GETTING_STATION_INFO);
                // Applies empty metadata for the title and description, then puts the tag lines
                // into the stream section. The tags are therefore shown under that heading.
                audioActivity.applyTrackInfo(this.propsItem, TrackMetadata.empty());
                audioActivity.trackInfoShoutcast = this.details;
                audioActivity.trackInfoScrollY = 0;
                audioActivity.showingTrackInfo = true;
                audioActivity.showDialog(DIALOG_STATION_INFO);
                audioActivity.isNewHtml(this.propsItem.uri);
            }
        }
    }

    /**
     * Shows the stream's parsed metadata, with the listener and bitrate lines in the stream
     * section.
     */
    private static class MetadataSuccessRunnable implements Runnable
    {
        private final Activity activity;
        private final AudioItem propsItem;
        private final TrackMetadata metadata;

        MetadataSuccessRunnable(Activity activity, AudioItem propsItem, TrackMetadata metadata)
        {
            this.activity = activity;
            this.propsItem = propsItem;
            this.metadata = metadata;
        }

        @Override
        public void run()
        {
            if ((this.activity instanceof Audio629645))
            {
                Audio629645 audioActivity = (Audio629645)this.activity;
                audioActivity.removeDialog(DIALOG_GETTING_STATION_INFO);
                audioActivity.applyTrackInfo(this.propsItem, this.metadata);
                audioActivity.trackInfoScrollY = 0;
                audioActivity.showingTrackInfo = true;
                audioActivity.showDialog(DIALOG_STATION_INFO);
                audioActivity.isNewHtml(this.propsItem.uri);
            }
        }
    }

    /**
     * Shows the track info with the item title and description only, used after a metadata fetch
     * fails or is cancelled.
     */
    private static class MetadataErrorRunnable implements Runnable
    {
        private final Activity activity;
        private final AudioItem propsItem;

        MetadataErrorRunnable(Activity activity, AudioItem propsItem)
        {
            this.activity = activity;
            this.propsItem = propsItem;
        }

        @Override
        public void run()
        {
            if ((this.activity instanceof Audio629645))
            {
                Audio629645 audioActivity = (Audio629645)this.activity;
                audioActivity.removeDialog(DIALOG_GETTING_STATION_INFO);

                audioActivity.applyTrackInfo(this.propsItem, TrackMetadata.empty());
                audioActivity.trackInfoScrollY = 0;
                audioActivity.showingTrackInfo = true;
                audioActivity.showDialog(DIALOG_STATION_INFO);

                audioActivity.isNewHtml(this.propsItem.uri);
            }
        }
    }

    /**
     * Used when the asset cannot be opened. Like MetadataErrorRunnable, it shows the title and
     * description only.
     */
    private static class TrackInfoErrorRunnable implements Runnable
    {
        private final Activity activity;
        private final AudioItem pendingItem;

        TrackInfoErrorRunnable(Activity activity, AudioItem pendingItem)
        {
            this.activity = activity;
            this.pendingItem = pendingItem;
        }

        @Override
        public void run()
        {
            if ((this.activity instanceof Audio629645))
            {
                Audio629645 audioActivity = (Audio629645)this.activity;
                audioActivity.removeDialog(DIALOG_GETTING_STATION_INFO);

                audioActivity.applyTrackInfo(this.pendingItem, TrackMetadata.empty());
                audioActivity.trackInfoScrollY = 0;
                audioActivity.showingTrackInfo = true;
                audioActivity.showDialog(DIALOG_STATION_INFO);
                audioActivity.isNewHtml(this.pendingItem.uri);
            }
        }
    }

    /**
     * Removes the progress dialog without showing any info. onPrepareDialog posts it when a
     * restored progress dialog has no pending item.
     */
    private static class ClearTrackInfoRunnable implements Runnable
    {
        private final Activity activity;

        ClearTrackInfoRunnable(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            if ((this.activity instanceof Audio629645))
            {
                Audio629645 audioActivity = (Audio629645)this.activity;
                audioActivity.removeDialog(DIALOG_GETTING_STATION_INFO);
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cached files and the player.
    final class PlaylistCacheSync extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground reads the activity's playlist and
         * services from a worker thread.
         */
        Audio629645 activity;

        @Override
        protected final Object doInBackground(Object... voids)
        {
            // The return value tells onPostExecute whether the rows need redrawing.
            boolean playlistDataChanged = false;

            if (activity.playlist == null)
                return false;

            if (activity.audioCacheService == null)
                return false;

            boolean keepCachedFiles = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();

            if (activity.audioService != null)
            {
                boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is used as the
                // current item. Every later use of isCurrent also requires matches, so no row
                // counts as current then.
                AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                for (int index = 0; index < size; index++)
                {
                    if (this.isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(index);

                    if (item == null)
                        continue;

                    String uriString = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);

                    if (activity.audioCacheService.containsItem(uriString))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                        // A pinned entry is unpinned when caching is off or its file is gone. A
                        // DOWNLOADED entry is pinned when caching is on and its file exists, and
                        // otherwise goes back to NONE.
                        if (cacheItem.pinned)
                        {
                            if ((!keepCachedFiles) || (!activity.hasCachedFile(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setItemFlag(uriString, false);
                                playlistDataChanged = true;
                            }
                        }

                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if ((keepCachedFiles) && (activity.hasCachedFile(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setItemFlag(uriString, true);
                            }

                            else
                            {
                                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                            }

                            playlistDataChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // With auto-download on, queued items are queued again, except
                        // non-cacheable items and live streams.
                        if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                            if ((item.isCacheable()) && (!item.source.isLiveStream()))
                            {
                                activity.audioCacheService.enqueueDownload(item.uri);
                            }

                        }

                        else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                        {
                            if ((!matches) || (!isCurrent))
                            {
                                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                playlistDataChanged = true;
                            }
                        }
                    }

                    // The current track gets STREAMING, PLAYING or PAUSED from the live player. A
                    // stopped player leaves the row's cache state as it is.
                    if ((matches) && (isCurrent))
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                            }

                            else
                            {
                                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                            }

                            playlistDataChanged = true;
                        }

                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
                            playlistDataChanged = true;
                        }
                    }
                }

            }

            else // audioService == null
            {
                // Without a service, only the cache flags are reconciled. The continue statements
                // skip the changed flag for entries that needed no change, so playlistDataChanged
                // stays false for them.
                int size = activity.playlist.size();

                for (int index = 0; index < size; index++)
                {
                    if (this.isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(index);

                    if (item == null)
                        continue;

                    String uriString = item.uri;

                    if (activity.audioCacheService.containsItem(uriString))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                        if (cacheItem.pinned)
                        {
                            if ((!keepCachedFiles) || (!activity.hasCachedFile(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setItemFlag(uriString, false);
                            }

                            else
                            {
                                continue;
                            }
                        }

                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if ((keepCachedFiles) && (activity.hasCachedFile(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setItemFlag(uriString, true);
                            }

                            else
                            {
                                activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                            }

                        }

                        else
                        {
                            continue;
                        }

                        playlistDataChanged = true;
                    }
                }
            }

            return playlistDataChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object isChanged)
        {
            if (!this.isCancelled())
            {
                // doInBackground returns the Boolean false or the collected flag, so the cast
                // always succeeds. The rows are redrawn only when something changed.
                if (((Boolean)isChanged) && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Moves the playlist's current index even if nothing plays. With a bound service the whole
     * list and the index are sent, and trackTitleText is cleared so the next title update looks
     * the view up again. If not yet bound, the play intent is also used to bind. The adapter's
     * item at that position must exist, or nothing plays.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", position);

                startService(playIntent);
                trackTitleText = null;

                if (!serviceBound)
                {
                    this.serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }

                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            // Shuffle on keeps the current drawable and uses the active tint. Any other mode
            // resets the drawable and dims it.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Switching to SHUFFLE shuffles the screen's list. The service's list is shuffled too unless
     * hasSameTracks reports the same tracks as the screen's. The mode is saved under PLAYLIST_MODE
     * so getShuffleMode finds it, and the message, when given, is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;

        if (this.audioService != null)
        {
            currentPlaylist = this.audioService.getPlaylist();
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!currentPlaylist.hasSameTracks(this.playlist))))
            {
                currentPlaylist.shuffle();
            }

        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            // For ALL_TRACKS the second setColorFilter call replaces the first, so that icon ends
            // up with primaryColor. OFF is dimmed, and ONE_TRACK shows the repeat-one icon in the
            // active color.
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Updates the service, the screen's playlist and the indicator, and saves the mode under
     * REPEAT_MODE so getRepeatMode finds it. The message, when given, is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.sylavia.songs.Audio629645.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629645_PlaylistManager.class);

        // The expander builds a list that carries only the path, load mode, modes and id. It goes
        // into the manager's static slot before the EXPAND action starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629645/playlist_1075329_794668_629645";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio629645_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives the resource array ids for files, titles, descriptions and track
        // types, and is asked to save the result afterwards. Success arrives as PLAYLIST_EXPANDED,
        // and failure as an ERROR broadcast carrying ERROR_EXPANDING.
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629645_track_files);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629645_track_titles);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629645_track_descriptions);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629645_track_types);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629645_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.expandRefreshAction();
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The contents are
     * filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_STATION_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so onSaveInstanceState no longer
                        // reopens the sheet.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_STATION_INFO:
                ProgressDialog gettingInfoProgressDialog = new ProgressDialog(this);
                gettingInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoProgressDialog.setIndeterminate(true);

                gettingInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling stops the fetch and removes the dialog so the next request
                    // recreates it. When no task is running, the dialog simply closes.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_STATION_INFO);
                        }
                    }
                });

                return gettingInfoProgressDialog;

            default:
                return super.onCreateDialog(id);
        }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_STATION_INFO:
                // Each section's heading, rule and text are shown together when its text is
                // non-empty, and hidden together otherwise. The title falls back to the
                // track_has_no_title text.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    }

                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }

                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    }

                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }

                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    }

                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }

                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    }

                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The restore is posted so it runs after the new text has been
                                // laid out; scrolling before that would have no height to scroll
                                // into.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }

                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }

                    }

                }

                break;

            // This runs whenever the progress dialog is shown, including when a restart restores
            // it, and starts the fetch for the pending item. Live streams fetch metadata unless
            // their URI equals lastBadHtml, in which case the title-only sheet is shown at once.
            // Assets are read through a file descriptor, and other items through their URI.
            case DIALOG_GETTING_STATION_INFO:
                AudioItem propsItem = pendingTrackInfoItem;

                if (propsItem != null)
                {
                    if (propsItem.source.isLiveStream())
                    {
                        if (isNewHtml(propsItem.uri))
                        {
                            pendingTrackInfoItem = propsItem;
                            MetadataLoadListener loadListener = new MetadataLoadListener(this, propsItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);
                            this.trackInfoTask = fetchTask;
                            fetchTask.execute(propsItem.uri);
                        }

                        else
                        {
                            showTrackInfo(propsItem, TrackMetadata.empty());
                        }

                        return;
                    }

                    pendingTrackInfoItem = propsItem;
                    TrackInfoCallback infoCallback = new TrackInfoCallback(this, propsItem);

                    if (propsItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetInfoTask;

                        try
                        {
                            String itemUri = propsItem.uri;
                            String dirPath = (playlist != null) ? playlist.folder : null;

                            // playlist may still be null here. Assets of a foldered playlist live
                            // under that folder: "tracks" and "a.mp3" give "tracks/a.mp3".
                            if ((dirPath != null) && (!"".equals(dirPath)))
                            {
                                itemUri = dirPath + "/" + itemUri;
                            }

                            // openFd throws for a missing asset, and also for one stored
                            // compressed in the package. The catch then shows the title-only
                            // sheet.
                            AssetFileDescriptor descriptor = getAssets().openFd(itemUri);

                            assetInfoTask.execute(descriptor);
                        }

                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                TrackInfoErrorRunnable errorRunnable = new TrackInfoErrorRunnable(this, propsItem);
                                handler.post(errorRunnable);
                            }

                        }

                    }

                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(propsItem.uri);
                    }

                }

                else
                {
                    // Nothing to fetch, as when a restored dialog has no saved item. The progress
                    // dialog is removed on the next main-thread pass.
                    if (handler != null)
                    {
                        ClearTrackInfoRunnable clearRunnable = new ClearTrackInfoRunnable(this);
                        handler.post(clearRunnable);
                    }

                }

                break;
        }
    }

    /**
     * The stub gets the music controls layout. With View.NO_ID the inflated view keeps the id from
     * its own layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager is obtained here because onStart registers the receivers through it right
        // after.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629645_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();

            if (inflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is required by the rest of the screen, because later code uses it
        // without checking for null.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1)
        {
            defaultSourceId = ColorHelper.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The track-info sheet is being restored when it was open or a fetch was pending. That
            // changes the maximum age passed when loading the saved playlist.
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem propsItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingTrackInfoItem = propsItem;

            if (propsItem != null)
            {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again so the controls are not blank before the service
            // reconnects.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Autoplay is read only on first creation, so a rotation does not start the track
            // again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadOnConnect = false;

        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the result. Expandability is computed only when there is no saved
        // state to restore it from.
        if (Audio629645_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629645_track_types, R.array.Audio629645_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio629645_PlaylistManager.isExpanding(this))
            {
                this.expandRefreshAction();
            }

        }

        else
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629645_track_types, R.array.Audio629645_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // Normally the saved file is accepted if it is up to one day old (86,400,000 ms,
                // which is 24 hours). While the track-info sheet is being restored, 0 is passed
                // instead.
                boolean cachedFileOnly = !this.showingTrackInfo && !restoringTrackInfo;
                long maxAgeMillis = cachedFileOnly ? 86400000L : 0L;

                this.loadCachedPlaylist(maxAgeMillis);
            }

            else
            {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629645/playlist_1075329_794668_629645";
                expander = expander.fromResources(this, R.array.Audio629645_track_files, R.array.Audio629645_track_titles, R.array.Audio629645_track_descriptions, R.array.Audio629645_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }

        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adMobBottomLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adMobBottomLayout);

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            screenRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Loads the banner into the content layout again when the base activity signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adMobBottomLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adMobBottomLayout);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist, the manager's last status decides what happens: EXPANDED
        // runs the expansion again, SAVED reloads a file up to one day old, and any other status
        // changes nothing.
        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio629645_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }

            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                this.loadCachedPlaylist(86400000L);
            }

        }
    }

    /**
     * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expansion.
     */
    private void loadCachedPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.sylavia.songs.Audio629645.PlaylistManager.action.LOAD", null, this, Audio629645_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629645_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
            {
                // Play hands the screen's list to the service and starts it at the list's current
                // index, or 0 without a list.
                if (this.audioService != null)
                {
                    Playlist newPlaylist = playlist;
                    this.audioService.setPlaylist(newPlaylist);
                    this.audioService.startIndex = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = (newPlaylist != null) ? newPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    this.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            }

            break;

            case R.id.pause:
            {
                if (this.audioService != null)
                {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            }

            break;

            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            }

            break;

            case R.id.prev:
            {
                // When the service plays this list, it moves the track itself. Otherwise only the
                // screen's current index moves, and the rows are redrawn without starting
                // playback.
                if (this.isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else // !isPlayingThisPlaylist
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else // playlist == null
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

            case R.id.next:
            {
                if (this.isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else // !isPlayingThisPlaylist
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else // playlist == null
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else // shuffleMode == SHUFFLE
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }

            break;

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Each tap cycles the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }

                    break;

                    case ONE_TRACK:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }

                    break;

                    case ALL_TRACKS:
                    {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }

                    break;

                    default:
                        break;
                }
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleModeMenu = (shuffleModeItem != null) ? shuffleModeItem.getSubMenu() : null;

        if (shuffleModeMenu != null)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Checks the submenu entry that matches the current mode. Any shuffle mode other than
            // SEQUENTIAL checks the shuffle-on entry.
            MenuItem modeItem = shuffleModeMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (modeItem != null)
            {
                modeItem.setChecked(true);
            }

        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeMenu = (repeatModeItem != null) ? repeatModeItem.getSubMenu() : null;

        if (repeatModeMenu != null)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            int modeId = R.id.repeat_mode_off;

            // A repeat mode outside these three keeps the default, which checks the off entry.
            switch (mode)
            {
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
            }

            MenuItem modeItem = repeatModeMenu.findItem(modeId);

            if (modeItem != null)
            {
                modeItem.setChecked(true);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }
}
