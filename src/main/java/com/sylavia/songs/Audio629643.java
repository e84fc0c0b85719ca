/*
 * Shows a list of audio tracks with player controls and runs playback through a bound
 * AudioService, with downloads and cache state handled by AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by the
 * Audio629643_PlaylistManager service. That service reports back by local broadcasts, and
 * PlaylistManagerReceiver turns each report into the playlist field, the recycler adapter and the
 * service's playlist. onStart binds the player and registers the receivers, and onStop saves,
 * unbinds and unregisters, so broadcast-driven screen updates arrive only between those two calls.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the local and the
 * service playlist. Per-track context menu actions pass through a write-settings step and a
 * storage-permission step, and track info is fetched by background tasks and shown in a managed
 * dialog whose contents are kept in the saved instance state.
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
import android.media.RingtoneManager;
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
 * The activity is its own listener for the control buttons, and PlaylistAdapter calls back into it
 * through onItemClick for a row tap and onCreateContextMenu for a long press, with the row's
 * position passed as the track index.
 */
public class Audio629643 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Request code used when asking the user to allow writing system settings. */
    private static final int MY_PICK_FOR_WRITE_SETTINGS_REQUEST_CODE = 50;

    // Name of file to save playlist to.
    private static final String PLAYLIST_FILENAME = "Audio629643_playlist.json";

    // Name of file to use for audio file cache.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // Name of file that stores the cache data of this activity.
    private static final String CACHE_DATA_FILENAME = "Audio629643_cache.dat";

    /**
     * Ids for the managed dialogs opened with showDialog and closed with removeDialog;
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the info
     * fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups. The first three also serve as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    /**
     * In each context menu item the group id picks the action and the item id carries the track
     * index. onCreateContextMenu here adds only the track info, ringtone, notification, alarm and
     * share groups, while onContextItemSelected also handles the cache and playback groups when a
     * menu item carries them.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_STOP_CACHING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CURRENT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    // Keys for preferences.
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go into the activity's own
     * preferences through getPreferences. PLAYLIST_MODE_KEY and REPEAT_MODE_KEY go into the named
     * file returned by getPrefs, and each holds an enum name that is read back with valueOf.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Set only by onToolbarSwatchReady when it gets a real background colour (not -1), and then
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    /** Status text shown as track title. */
    private String statusText;

    /** Main reference to audio service. */
    private AudioService audioService;
    /**
     * Registered with broadcastManager in onStart when null, then unregistered and set back to
     * null in onStop, so null means not registered; ringtoneReceiver and playlistReceiver follow
     * the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /** Service handling caching, downloading, etc. */
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection's callbacks; most code here tests cacheService for null rather than
     * this flag and falls back to sending intents to AudioCacheService when no service object is
     * held.
     */
    private boolean cacheServiceBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered through it, so they get only
     * broadcasts sent inside this app process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync that is still running does not touch the list
     * after the activity stops.
     */
    private CacheSyncTask cacheTask;

    /** View shown in the track info dialog. */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState stores it and
     * onPrepareDialog reapplies it, and it is reset to 0 each time a new info dialog is about to
     * be shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are written by setTrackInfoFromMetadata or by the track info callback
     * in onPrepareDialog, and read by onPrepareDialog, which hides any section whose text is null
     * or empty; all of them survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Track we're getting information about. */
    AudioItem pendingTrackItem;

    /** Pending track info task. */
    TrackInfoTask pendingTask;

    /**
     * Holds the HTML from the last metadata fetch that failed with code -1 or -3. It is volatile,
     * so a value written on one thread is seen by reads on another, and it is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * being built directly from the resource arrays. It gates savePlaylist in onStop and the
     * reload in onRestart, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit auto-play track is set, onServiceConnected and setupRecycler play
     * track 0 once both the playlist and the service exist, and then clear the flag; onCreate
     * resets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;

    /** Recycler view that holds the tracks. */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu is
     * built without one; showRefreshItem and hideRefreshItem check it before expanding or
     * collapsing the action view.
     */
    private MenuItem refreshMenuItem;

    /** Is progress bar running? */
    private boolean progressRunning;

    /** Is a refresh needed? */
    private boolean refreshNeeded;

    /** True if showing track info dialog. */
    boolean showingTrackInfo;

    /** The playlist. */
    private Playlist playlist;

    /**
     * Cleared together with cacheServiceBound when the cache service disconnects.
     */
    private CacheBinding cacheBinding;

    /**
     * The control views are looked up with findViewById on first use and cached. onStop clears
     * seekBar and titleView so that they are looked up again after a restart, and playTrack clears
     * titleView to force updateControls to refresh the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no colour has been chosen yet; onCreate replaces it with the accent colour, and the
     * share actions use its colour name as the fallback text when there is no track text.
     */
    int themeColor = -1;

    /**
     * The sound type (one of the first three menu groups) and track index waiting for a permission
     * outcome, with -1 meaning nothing is pending. Both are set together and cleared together on
     * every path that ends the request: cancel, negative button, a result, or the completed
     * action.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen rather
     * than queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Both tints are replaced by applyToolbarTheme. The active tint colours the play, pause,
     * previous and next controls, the title and time texts, and an enabled shuffle or repeat
     * indicator; the inactive tint colours an indicator whose mode is off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /** Are we bound to the audio service? */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, which is before onServiceConnected sets serviceBound.
     * onStart checks both flags so it does not bind twice, and onStop unbinds when either is set,
     * which also covers a binding whose connection has not arrived yet.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches: the first four decide which sound and share entries the context menu
     * offers and whether a selected entry acts, and shareVisible decides whether the toolbar share
     * item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Flipped on every blink tick; because it starts false, the first tick hides the current time
     * and the next one shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; task callbacks use
     * it to change dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /** Track to start playing automatically, supplied via intent. */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference whose get() can return null, so the steps below check
            // audioService before using it, and updateControls treats a null service as "not
            // playing this playlist".
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            // Restarts the blinking time when the service is already paused on this playlist, for
            // example after the activity was stopped and started again.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equivalent playlist, its instance is
                    // adopted so the activity and the service share one current index and one
                    // player state, and the adapter is pointed at that same object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this one with
                    // auto-start turned off and the start index at 0; playback begins only through
                    // the auto-play steps below or through a user action.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An intent-supplied track plays only when the service is stopped, or when it is
                // paused on a different playlist; the value is consumed either way. The same rule
                // is repeated in setupRecycler, because whichever of the two runs last is the one
                // that has both the playlist and the service.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and playTrack
            // rebinds when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /** Connects to cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is chosen before preload runs, and preload is given this activity's
            // own cache data file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache(CACHE_FILENAME);
            cacheService.preload(CACHE_DATA_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinding is dropped together with the connection.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /** Blinks the current time while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick alternates the current-time view between visible and invisible;
                // stopBlinking leaves the view visible whatever phase it was stopped in.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress runnable.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and the current time once, then schedules itself a second later
            // only while the service is playing, so the loop ends by itself on pause or stop;
            // updateControls starts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the player has none yet, so the time text shows 0:00
                    // in that case instead of a formatted position.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as title, then the non-empty parts of artist, album and year in brackets,
     * then the URI when the item is shareable, all placed into the listening_to string. With title
     * "Song", artist "A", no album and year "1999" the text is "Song (A, 1999)"; with only album
     * "B" it is "Song (B)"; with no title it is the URI alone; with a null item it is empty. If at
     * least one detail is present the brackets are added, otherwise the bare title is used.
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
                        // Reached with no artist and no album, so a year alone gives "Song
                        // (1999)", and the earlier check guarantees the year is present here.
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
                // Inside this branch the title is non-empty, so a shareable item always yields
                // title, a space, then the URI.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text, even when empty, is formatted into the listening_to resource, so the caller
        // receives the resource's wording around it.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound, reached after write-settings access is
     * confirmed. With storage permission already granted it sets the sound at once and clears the
     * pending fields. Otherwise it either shows a rationale dialog or requests the permission
     * directly, passing the menu group as the request code so that onRequestPermissionsResult
     * knows which sound type to set.
     */
    private void handleRingtonePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that a rationale should be shown, typically after an earlier
            // denial, so the explanation dialog comes first and only its positive button issues
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType, which holds
                                // the same group value that was passed in, unless it was replaced
                                // before the button was pressed.
                                ActivityCompat.requestPermissions(Audio629643.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is requested directly and the pending
            // fields stay set until onRequestPermissionsResult resets them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // The group constants double as the sound type selector: ringtone maps to TYPE_RINGTONE,
        // notification to TYPE_NOTIFICATION and alarm to TYPE_ALARM; any other value sets nothing.
        switch (permissionType) {
            case MENU_GROUP_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a saved copy no
     * older than maxAgeMillis; onCreate passes 86400000, which is one day in milliseconds, or 0.
     * The outcome arrives as a broadcast, and PlaylistManagerReceiver expands the playlist when it
     * gets PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.sylavia.songs.Audio629643.PlaylistManager.action.LOAD", null, this,
                Audio629643_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setTrackInfoFromMetadata(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // TrackMetadata.empty() is compared by reference as the no-metadata marker. Only real
        // metadata adds the stream title and listener figures; the title then reads: item title,
        // an empty line, stream title.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The system line separator property, so the stream title sits two line breaks below
            // the item title.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // The details text is built from five lines: online or offline status (online for any
            // non-zero status), current and unique listeners, peak listeners, maximum listeners
            // and bitrate, each formatted by its own string resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared so values left over from a previously shown track do
        // not appear; onPrepareDialog hides empty sections, so only title, stream details and
        // description show for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream info request: it clears the pending task and item first, so the progress
     * dialog's cancel listener finds nothing to cancel, then swaps the progress dialog for the
     * info dialog on the main thread through the handler, because the caller can be a task
     * callback.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted rather than run in place, so removeDialog and showDialog
            // run on the handler's thread after the calling code has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle button's look from the mode: SEQUENTIAL resets the plain icon and uses the
     * inactive tint, SHUFFLE keeps the current icon and uses the active tint, and any other value
     * resets the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere in turn: the local playlist, the service's playlist, the
     * indicator, the stored preference and an optional toast. Turning shuffle on reshuffles the
     * local playlist each time, so toggling it off and on produces a new order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameTracks reports that it
                // differs from the local one, or when there is no local playlist to compare with.
                boolean shouldShuffle = playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true;
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode name is written with commit, which stores it synchronously, so
        // getShuffleModeOrDefault reads the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null here, so choosing a mode from the menu shows no toast,
        // while the indicator button passes a message and does show one.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat indicator from the mode: OFF uses the plain repeat icon with the inactive
     * tint, ONE_TRACK uses the repeat-one icon with the active tint, ALL_TRACKS uses the plain
     * icon with the active tint, and any other value uses the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                // The colorPrimary filter set in this case is replaced by the active tint filter
                // applied after the switch.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local playlist, then updates the
     * indicator, stores the mode name with commit and shows the optional toast; a null or empty
     * message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, so each listener passed in must switch on which
     * button was pressed; the cancel listener covers leaving the dialog with back or by touching
     * outside it.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible once both buttons are found: pause shows only when
     * playing is true and the service plays this activity's playlist, so playback of some other
     * playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists; it returns false when there is no cache service or when the name is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Returns true for a non-null URL that does not equal the stored lastBadHtml value; a null URL
     * gives false, so onPrepareDialog then shows empty stream metadata instead of starting a
     * fetch.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step for setting a sound when the app may not write system settings: it records the
     * pending type and index and explains why. The positive button opens the system's
     * write-settings screen for this package, and onActivityResult picks up from there with
     * request code 50.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The settings screen is opened for result with request code 50 so that
                        // onActivityResult can tell its return from other results.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sylavia.songs"));
                        startActivityForResult(intent, MY_PICK_FOR_WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Hands the given playlist to the audio service, keeping the playing track selected. */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing is handed over without both a service and a new playlist. When the service
        // already has a playlist, the new one may take that playlist's current index and player
        // state; when it has none, the new playlist is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.verify();
                // When the service's playlist matches the local field, only the player state is
                // copied. When it matches neither the local field nor the new playlist, the method
                // returns without replacing it, which leaves playback of an unrelated list alone.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing; otherwise the playing item is looked up in the new
                    // playlist, first with indexOf and then by URI. For example, index 3 with a
                    // different playing item, indexOf returning -1 and a URI match at 5 gives
                    // index 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, such as -1 when the item is
                    // not found, leaves the playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so rows and controls built from the new playlist show
                // whether the current track is playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active tint comes from the text colour of the toolbar_theme attribute, and it
     * keeps its previous value when that attribute is missing. Any other colour is used directly.
     * The inactive tint is derived from the active tint through the same theme, and equals it when
     * no theme is found.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        // Starts equal to the active tint, so that without a toolbar theme an inactive indicator
        // looks the same as an active control.
        inactiveTint = activeTint;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeResId), activeTint);
        }
        // The transport controls and the time and title texts take the active tint, while the
        // shuffle and repeat indicators take the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later set those two according to the mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeTint);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the track is not a live stream, and, for a ringtone only, that the
     * device has a phone radio. It then hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows its own long toast and stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file, so it cannot be used as any of the three
                    // sound types.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // can be set on devices without one.
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work happens in SetRingtoneService, whose RINGTONE_SET and ERROR
                    // broadcasts go to SetRingtoneReceiver while the activity is started.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time view up on first use and ignores the call when the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one track by index. It moves the local playlist's cursor, gives the playlist to the
     * service and starts the service with the play action and the index. The item is fetched from
     * the adapter only to confirm the index is valid, and nothing is sent when there is no
     * adapter, no item or no service object.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Assumes recyclerView was found in onCreate; only the adapter is checked for null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        // Auto-start is turned off and the start index reset because the play intent sent below
        // names the track explicitly.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updateControls replace the title with the
            // service's now-playing text instead of keeping the old status.
            titleView = null;

            // A service object can remain after onServiceDisconnected, so when not bound this
            // binds again with the same intent, and updateControls then runs from
            // onServiceConnected rather than here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and the callers here pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view cannot be found, because other code compares it with
     * the no_track string and onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from its sources. A descriptor carrying the path, the stored modes and
     * this class name as id is set as the manager's current playlist, then the EXPAND intent
     * passes the resource arrays and the file name and asks for a save afterwards. The refresh
     * indicator then starts; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it through
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.sylavia.songs.Audio629643.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629643_PlaylistManager.class);

        // The descriptor is set before startService so it is already in place when the manager
        // service handles the expand intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629643/playlist_1075329_794668_629643";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.id = getClass().getName();
        Audio629643_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays are passed as resource ids, together with the file name for the saved
        // copy.
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629643_track_files);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629643_track_titles);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629643_track_descriptions);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629643_track_types);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Attaches the current playlist to the list: it creates the adapter once and afterwards only
     * swaps its playlist, restores the saved scroll position, and then handles any pending
     * auto-play. Without a service object the auto-play values are left untouched so that
     * onServiceConnected can act on them.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        // The activity is passed three times, as context, item click listener and context menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629643));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data so the stored position refers to the rows now shown.
        restoreScrollPosition();

        // Start with track supplied in intent.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or when it is paused on a
                // different playlist, so a paused track of this same playlist is not replaced. The
                // track from the intent is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither an intent track nor autoPlayPending there is nothing to start, so
                // the method returns before the flag reset.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is tied to this activity class;
     * shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref returns null only when getPrefs does, and otherwise returns the stored
     * name or OFF, so the playlist, service and OFF fallbacks below are used only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; the
        // shuffle loader below behaves the same way for ShuffleMode.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the position saved by saveScrollPosition, defaulting to 0; the layout manager
     * clamps nothing here, so the value is whatever was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save scroll position.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Records the first row that is fully visible; when none is, for example in a very
            // short list view or during a layout, NO_POSITION (-1) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    // The player state name and current index are stored next to the scroll
                    // position, but only when a playlist exists; commit writes them synchronously.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up first if it was cleared in
     * onStop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when a service object exists, a local playlist exists and isSameAs matches the two
     * playlists; most player actions and broadcasts here are guarded by it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE hides
     * or rejects the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only makes setRingtone refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshItem() {
        // With the item present its action view is expanded at once and the deferred-start flag
        // cleared; otherwise the flag is set so onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            // Start it once the menu item exists.
            progressRunning = true;
        }
    }

    /**
     * Collapses the refresh action view if the menu has one and always clears the deferred-start
     * flag, so a later menu build does not restart it.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Rebuilds the control area from the service. When the service plays this playlist it enables
     * the seek bar, sets max, position, times and title, starts the progress loop if playing and
     * installs the seek listener. Otherwise it disables and zeroes everything, shows no_track,
     * stops blinking and refreshes the rows.
     */
    private void updateControls() {
        // Looked up on every call rather than reusing the cached field, so the listener and max
        // value are always applied to the view in the current layout.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track only the progress is zeroed; the seek listener and
                // buttons are still set below.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view or the status is
                    // empty or no_track, so a status already shown, such as an error message, is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known yet, so the bar goes to 0 and the text
                    // to 0:00; the total time uses the same rule for a duration of -1.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second refresh loop; progressRunnable keeps reposting only
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; programmatic progress updates from the loop and from
                        // broadcasts are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no service object or it plays another playlist; this branch
            // installs no seek listener.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Refreshes the rows so no row keeps showing a playing or paused state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.sylavia.songs.Audio629643.PlaylistManager.action.SAVE", null, this,
                Audio629643_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static holder before the intent is
        // sent, so it is in place when the save runs.
        Audio629643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the stored shuffle and repeat modes on their indicators, using the same fallback chain
     * as the click handlers.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Does nothing without a current-time view; otherwise stops the timer and forces the view
     * visible, so stopping during the hidden phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // A negative index, such as -1 for a row that no longer has a position, is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group and the track index as its item id, which
     * onContextItemSelected relies on. A null track still gets the sound and share entries, under
     * a generic header and without the track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // setRingtone performs later.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(MENU_GROUP_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629643_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names that count as parents of this screen, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not used; the permission is checked again instead. If access is now granted
     * and a request is pending, the flow continues to the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code chosen for the write-settings screen; every other code goes
        // straight to super.
        if (requestCode == MY_PICK_FOR_WRITE_SETTINGS_REQUEST_CODE) {
            // Both pending fields must still be set, since a dialog cancel or an earlier result
            // may already have cleared them.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v)  {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the local playlist and starts the service at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index comes from the local playlist's cursor, which prev and next move
                    // while another playlist is playing.
                    playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service; otherwise they only move the local cursor and redraw the rows, so the
                // next play press starts from the new position.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Moves only the local selection; nothing is sent to the service in this
                    // branch.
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
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, with a toast for each.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group, with the item id used as the track index. It
     * returns true for every group it handles even when a check inside stops the action, and
     * passes an item id of -1 or an unknown group to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a track index, so such items are passed to super untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // The item is stored before the progress dialog opens, because onPrepareDialog for
            // that dialog reads pendingTrackItem to start the fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound type first needs write-settings access and then storage permission; the
            // menu group travels through both steps as the type.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(MENU_GROUP_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(MENU_GROUP_ALARM_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, itemId);
                    }
                }
                break;

            // Shares the chosen track's text as plain text through ACTION_SEND; a missing playlist
            // or track shows a toast and nothing is sent.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String message = buildNowPlayingText(track);
                            // Falls back to the theme colour's name only if the built text is
                            // empty, which depends on the listening_to resource.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Downloads a cacheable, non-live track and then plays it. The play intent is wrapped
            // in a PendingIntent that the cache side fires when the download is done, and it
            // carries a second PendingIntent that reloads this playlist from its file.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents whose intents differ only in extras are treated as the
                        // same one, so distinct codes keep one download's play request from being
                        // merged with another's.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629643_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
                        }
                        // The load intent lets the receiving side restore this playlist by file
                        // name when the download finishes.
                        Intent loadIntent = Audio629643_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a cache service object the download is started directly;
                            // without one the same request is sent as a DOWNLOAD intent with the
                            // autoplay PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a cacheable, non-live track for download without playing it, directly when
            // the cache service is held and otherwise through a DOWNLOAD intent with AUTOPLAY
            // false.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent cacheIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the cache service object; without it this choice does nothing.
            case MENU_GROUP_STOP_CACHING:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play groups start the chosen track the same way.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CURRENT:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the track the service is playing from this playlist;
            // choosing them on any other row does nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset rewinds the service to 0 when the row is the current track of the playlist
            // being played, and sets the cached size for the row's URI to 0 when a cache service
            // is held; the rows are redrawn only if one of these happened.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        // Not the current track, so only the cached size is reset, and only when
                        // the cache service object exists.
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file directly through the cache service, or with a DELETE
            // intent when no service object is held.
            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent cacheIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            // Any other group falls through to the activity's default handling.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: the control bar and its listeners, the list, restored
     * state, the auto-play track from the intent, the playlist source, volume stream, ads, display
     * rotation and toolbar tint. Binding to the player waits for onStart, so the auto-play track
     * is acted on later by onServiceConnected or setupRecycler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629643_activity_title);
        // The controls are inflated from a ViewStub, so their buttons can only be found after
        // inflate returns.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The list is used without a null check throughout, so the layout must provide a view with
        // this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a colour that is already set and otherwise uses the theme's accent colour.
        if (themeColor == -1) {
            themeColor = ColorHelper.getAccentColor(this);
        }

        boolean trackInfoIsPending;

        // Track info state, the status text and the refresh flags are restored under the same keys
        // that onSaveInstanceState writes, and any change to a key must be made in both places.
        if (savedInstanceState != null) {
            trackInfoIsPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoIsPending;
            // The key is "LastBad7Html", exactly as onSaveInstanceState writes it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was under way, so it counts as pending
            // track info and the playlist below is reloaded with no age allowance.
            if (pendingTrackItem != null) {
                trackInfoIsPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is shown at once, before the service connects and
            // updateControls can replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the deferred refresh indicator and whether the menu should have a refresh
            // item, so onCreateOptionsMenu rebuilds them as before.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoIsPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track is read on first creation only, so a recreation does not restart
            // it; -1 means none. autoPlayPending starts false on every creation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off at each creation; only an intent-supplied track can start
        // playback by itself.
        autoPlayPending = false;

        // When the manager is idle the playlist is either loaded through it or built directly
        // here; when it is busy loading or expanding, the playlist arrives later through
        // PlaylistManagerReceiver.
        if (!Audio629643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio629643_track_types, R.array.Audio629643_track_files);
            // An expandable playlist shows a refresh item and is loaded through the manager; the
            // result comes back as a broadcast.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once while track info is shown or pending, otherwise allow a day old playlist.
                loadPlaylist(!showingTrackInfo && !trackInfoIsPending ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built directly from the four resource arrays with the stored
                // modes and this class name as id, and attached to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629643/playlist_1075329_794668_629643";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio629643_track_files, R.array.Audio629643_track_titles,
                    R.array.Audio629643_track_descriptions, R.array.Audio629643_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupRecycler();
            }
        } else {
            // On first creation the flags are computed; after recreation the restored values are
            // kept. The chained assignment sets refreshNeeded and playlistExpandable to the same
            // value.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629643_track_types, R.array.Audio629643_track_files);
            }

            // While an expansion is still running, the refresh indicator is started, or deferred
            // until the menu exists.
            if (Audio629643_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Repeats the banner load into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog shown while track info is
     * fetched, and the info dialog whose view is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its fields; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch with an interrupt
                // request, clears the pending state and removes the dialog so it is created fresh
                // next time; if no task is pending the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created, and the reference
                // replaces the previous one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onPrepareDialog and
                            // onSaveInstanceState stop treating the dialog as shown.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the info fetch for the progress
     * dialog. Managed dialogs call this before every show, so the fetch starts on each showDialog
     * of the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without the flag or the view there is nothing to fill, so the dialog keeps
                // whatever it showed before.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title is replaced by the track_has_no_title text, so the
                    // title line is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View heading;
                View line;
                TextView info;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, stream details, description)
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        // Scroll dialog to last scroll position.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out, since scrolling before that could be limited by the
                            // old content height.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (info != null) {
                        info.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the right fetch for pendingTrackItem: stream metadata for a live stream, tags
            // from an asset file descriptor for an asset, or tags from a remote URI otherwise.
            // Every path ends by showing the info dialog or removing the progress dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams are asked for their stream metadata rather than file tags.
                    if (trackItem.source.isLiveStream()) {
                        // When the URI equals the stored lastBadHtml value, no request is made and
                        // empty metadata is shown at once.
                        if (differsFromLastBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showShoutcastInfo(trackItem, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only a page that does not parse (-1) or an HTTP error (-3)
                                    // is kept in lastBadHtml; no answer (-2) is not.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // TrackMetadata.empty() leads setTrackInfoFromMetadata to show only the
                        // item's title and description.
                        showShoutcastInfo(trackItem, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackDetails details) {
                            pendingTask = null;
                            pendingTrackItem = null;
                            // details is null when no tags could be read.
                            String title = details != null ? details.title : null;
                            String album = details != null ? details.album : null;
                            String artist = details != null ? details.artist : null;
                            String year = details != null ? details.year : null;
                            // An empty tag title falls back to the playlist entry's title, and the
                            // description, which tags don't hold, is the entry's. Album, artist
                            // and year appear only when the tags supply them.
                            trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset tracks are read through a file descriptor opened from the app's
                    // assets.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the track URI, so
                            // folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is read from its URI by a remote task that reports through
                    // the same callback.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch; the removal is posted so it runs
                // after showDialog has finished showing the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags. When a refresh started before the menu existed, its progress is started now that
     * the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // setShowAsAction and the icon keep share as an always-visible toolbar action; the
        // repeated setShowAsAction call inside has the same effect.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; otherwise it is removed and its
        // reference cleared so showRefreshItem falls back to the deferred flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show refresh if we're busy refreshing the playlist.
            if (progressRunning) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference; the unbinding itself has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow menu. Items handled here return true; the shuffle items and
     * unknown ids leave value false, so super.onOptionsItemSelected is also called for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // true = event handled, false = not handled, so somebody else has to.
        boolean value = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                value = true;
                break;

            // The scroll position is saved before expanding, so the list returns to the same place
            // once the expanded playlist is attached.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                value = true;
                break;

            // The three repeat items act only when a playlist exists; otherwise value stays false
            // and super handles them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    value = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    value = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    value = true;
                }
                break;

            // The shared text comes from the service's now-playing text, with the item's URI added
            // when the item is shareable; without a track in the service it comes from the local
            // current item, and as a last resort from the theme colour's name.
            case R.id.share:
                String message = "";
                // The no_track placeholder is not shared as a title, though a shareable URI is
                // still added.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only reached when the service has no track and the local playlist has a
                    // current index.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty message would give an empty share, so the colour-name text is used
                // instead.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                value = true;
                break;

            // Both shuffle items set the mode without a toast and leave value false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even when there is no service object to send it to.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                value = true;
                break;

            default:
                break;
        }

        return value || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainedInstance = false;
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off and any other mode checks shuffle_mode_on.
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // repeat_mode_off is the default, so OFF and any unexpected value check it.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatModeOrDefault()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group that handleRingtonePermission passed to
        // requestPermissions. Renumbering MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION_SOUND or
        // MENU_GROUP_ALARM_SOUND therefore changes which sound type a grant applies to.
        // Both pending fields are reset after every result, whether granted, denied or unknown.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. The manager's status decides: EXPANDED
     * expands again from the sources, SAVED reloads the file with a one-day allowance, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio629643_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being kept across a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundleToSave) {
        super.onSaveInstanceState(bundleToSave);
        if (pendingTrackItem != null) {
            bundleToSave.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Stored under "LastBad7Html", the same key onCreate reads.
        bundleToSave.putString("LastBad7Html", lastBadHtml);
        bundleToSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundleToSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundleToSave.putString("TrackInfoTitle", trackInfoTitle);
        bundleToSave.putString("TrackInfoAlbum", trackInfoAlbum);
        bundleToSave.putString("TrackInfoArtist", trackInfoArtist);
        bundleToSave.putString("TrackInfoYear", trackInfoYear);
        bundleToSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundleToSave.putString("TrackInfoDescription", trackInfoDescription);
        bundleToSave.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundleToSave.putBoolean("NeedRefreshAction", refreshNeeded);
        bundleToSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundleToSave.putString("StatusText", statusText);
    }

    /**
     * Binds to the player with a START intent unless a binding already exists or is pending,
     * registers the three local receivers, and refreshes the controls with whatever service object
     * is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change made elsewhere
        // applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending; the flags
        // are reset in onStop, so each start binds once.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent newIntent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
            newIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
            bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers.

        if (audioServiceReceiver == null) {
            // The player broadcasts for state, now-playing text, position, track change and errors
            // all go to one receiver.
            IntentFilter filter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sylavia.songs.Audio629643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection arrives on a fresh bind, so the controls first show the idle
        // state and onServiceConnected updates them.
        updateControls();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, stops blinking, drops
     * the cached views and hides the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is busy with this playlist, since a running save
        // or expand already writes the file.
        if (playlistExpandable && !Audio629643_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interrupt stops the loop at its next isCancelled check, and
        // onPostExecute does not refresh the list after a cancel.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is included so a binding whose connection has not arrived is also
        // released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and its field cleared, so the next onStart registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the blink and leaves the time visible so the screen is not frozen in the hidden
        // phase.
        stopBlinking();
        // The title view and seek bar are dropped so they are looked up again from the layout
        // after the next start.
        titleView = null;
        seekBar = null;

        // Clears the deferred flag too, so a refresh that was running when the activity stopped
        // does not resume by itself.
        hideRefreshItem();
    }

    /**
     * A background colour of -1 means none was found, so only the foreground tint is applied;
     * otherwise the music controls bar also takes the background colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout, which must contain the recycler, the control stub and the ad
     * layout looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity
     * is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sylavia.songs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into activity state. LOADED and EXPANDED install the new
     * playlist with the stored modes, NOT_LOADED starts an expansion, and ERROR hides the refresh
     * indicator for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the new playlist is pushed to the
                // service only when there is a service object and it has no playlist or one that
                // matches the old local playlist.
                boolean updatePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlaylist = false;
                }

                // Get shuffle and repeat mode before loading because we want to override them.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // The manager hands the loaded playlist over through its static holder rather than
                // through the broadcast's extras.
                Playlist loadedPlaylist = Audio629643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupRecycler();
                    updateModeIndicators();
                    // Saved again so the file records the stored modes that were just applied.
                    savePlaylist();
                    // syncPlaylistWithService may already have handed the playlist over; this
                    // pushes it when the service was playing the previous local playlist.
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }

            else if ("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from its sources and the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same decision as for LOADED; an expanded playlist is not saved here because
                // the expand request already asked for a save.
                boolean updatePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio629643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupRecycler();
                    updateModeIndicators();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is hidden whether or not a playlist came back.
                hideRefreshItem();
            }

            else if ("com.sylavia.songs.Audio629643.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; valueOf throws IllegalArgumentException for a name
                // that is not a PlaylistStatus.
                String statusString = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING changes anything; other error statuses leave the
                    // indicator as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects player broadcasts in the controls, ignoring all of them while the service plays
     * some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle messages about our own playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra must be an AudioService.PlayerState name, since valueOf throws on
            // anything else; after the switch the rows are redrawn in every case.
            if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.sylavia.songs.extra.STATE");
                intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    // While preparing, the title updates, the pause button shows and the time
                    // resets, so the controls react before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows no_track, and the time
                    // and seek bar return to zero.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls rereads duration and position and restarts the progress loop
                    // for the new playback.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing switches to the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws the rows so each one can show the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the extra, defaulting to 0, and is applied only when the
                // seek bar is cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A text that arrives after playback
                // stopped is replaced by a blank, unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Brings the cache states of the playlist items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Walks every track that has a cache entry and corrects its state from the cache settings,
         * the files on disk and the player. It returns whether anything changed so onPostExecute
         * can redraw the rows, and stops early once cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without a playlist or a cache service object there is nothing to check, and false is
            // returned.
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item. The state update further down also requires playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // This loop is used while a service object exists and also tracks which item
                    // is playing; the loop further down handles the case without a service.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            // Tracks with no cache entry are skipped by these rules, but the
                            // current track of a playlist being played still gets its playing
                            // state set below.
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A flagged entry keeps its flag only while caching is enabled and
                                // its file exists; otherwise the flag is dropped.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned, downloaded entry is pinned when caching is on
                                    // and its file exists, and otherwise falls back to NONE;
                                    // changed is set either way.
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED entry is queued again only when auto-download is on,
                                // and only for streams that are not live, the same rule the cache
                                // menu actions use.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // current track of the played playlist is set to STOPPED.
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED when paused.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A stopped player leaves the current track's state alone.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded rules apply. changed is set
                    // for every entry that reaches the end of an iteration, which means an entry
                    // whose pin was dropped or a downloaded entry that was pinned or reset.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // The continue statements above skip this line for a pinned entry
                                // with a file still present and for any unpinned entry that is not
                                // DOWNLOADED.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {}

        /**
         * Rows are redrawn only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
