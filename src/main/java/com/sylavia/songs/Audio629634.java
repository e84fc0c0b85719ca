package com.sylavia.songs;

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
 * The activity is its own click, row-click and row-context-menu listener, so the adapter and the
 * control buttons all route back into onClick, onItemClick, onCreateContextMenu and
 * onContextItemSelected. audioService and playlist are the two pieces of state nearly every method
 * checks; either can be null before the service connects or a playlist arrives, so most paths
 * guard them first.
 */
public class Audio629634 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable delegates to it with this activity and the key
     * "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Vibrant toolbar color from onToolbarSwatchReady, painted behind the music controls; it stays
     * 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a new now-playing text
     * may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared only in
     * onDestroy; it is not cleared on disconnect or in onStop, so non-null does not mean bound,
     * which serviceBound tracks instead.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are non-null exactly while registered: onStart creates and
     * registers each one, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheServiceConnection; while it is null, download and delete requests fall back
     * to starting AudioCacheService with an intent, and cancel or position resets are skipped.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and refilled on every
     * onPrepareDialog; onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, restored by a posted scrollTo and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text sections of dialog 2; setTrackInfo fills them,
     * onPrepareDialog hides any that is null or empty, and all of them round-trip through the
     * instance-state Bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3; when it is non-null after
     * recreation, onCreate treats track info as pending, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for pendingTrackItem; cancelled with interruption when dialog 3 is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it is shown with empty metadata
     * instead of being fetched. volatile, so a write made on any thread is visible to the
     * UI-thread reads; it is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from Audio629634_PlaylistManager; it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and a playlist are present;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu is not built yet or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call made while refreshMenuItem was null, so onCreateOptionsMenu
     * can expand the item once the menu exists; it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen; its OK and cancel handlers clear it, and it is
     * saved so the dialog content is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's track list; after onServiceConnected it can be the very instance the service
     * holds, and index changes made here are then seen by the service too.
     */
    private Playlist playlist;
    private CacheBinding cacheHandler;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet, in which case onCreate reads the theme accent; its color name
     * fills the share text when no track text is available.
     */
    int accentColor;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request (1 ringtone, 2 notification,
     * 3 alarm) across the write-settings screen and the storage permission prompt; -1 in either
     * means nothing is pending, and the flow resets both to -1 when it finishes or is declined.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on each onStart; the intents built in this class send
     * PLAYER_TYPE 0 regardless.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * iconColor tints the main controls and text; secondaryIconColor is its inactive shade, used
     * for shuffle and repeat when they are off. applyColorTheme recomputes both.
     */
    private int iconColor;
    private int secondaryIconColor;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested marks a bindService call already made, so onStart does not bind twice
     * and onStop still unbinds a request that has not connected yet.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Switches for the context-menu sound and share actions and for the share toolbar item; all
     * start true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareEnabled;
    /**
     * Phase of the blink: the timer shows the label when true, hides it when false, then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the main
     * thread; used to move dialog work out of onPrepareDialog and out of the fetch listeners.
     */
    private final Handler uiHandler;
    /**
     * Display rotation read in onCreate; stays -1 when no display was found.
     */
    private int rotation;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
     * recreation does not replay it; -1 means none, and it is reset to -1 after the first attempt
     * to use it.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer trackInfoBlinker;
    private Runnable progressUpdater;

    /**
     * The connections, blink timer and progress ticker below are created once per instance and
     * reused across every bind, blink and progress cycle; -1 marks the color, request, track,
     * rotation and auto-play fields as unset.
     */
    public Audio629634() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.iconColor = -536870913;
        this.secondaryIconColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareEnabled = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // Runs on each connection: it stores the service, refreshes the controls, restarts the
            // paused blink if the service sits paused on this playlist, reconciles which playlist
            // object both sides use, then tries any pending auto-play.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio629634.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Audio629634.this.serviceBound = true;
                Audio629634.this.updatePlayerUi();
                if (Audio629634.this.audioService != null && Audio629634.this.isCurrentPlaylistPlaying() && Audio629634.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    Audio629634.this.startBlinking();
                }

                // Reconciling needs both a playlist and the service; with no playlist yet, the
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast does the equivalent later through
                // mergeWithAudioService.
                if (Audio629634.this.playlist != null && Audio629634.this.audioService != null) {
                    Playlist servicePlaylist = Audio629634.this.audioService.getPlaylist();
                    // Three outcomes: the service holds the same non-empty list, and the activity
                    // adopts the service's instance so position and state are shared; the service
                    // holds nothing or an empty list, and it receives the activity's list; or it
                    // holds a different list, and neither side changes, leaving that playback
                    // alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio629634.this.playlist.isSameAs(servicePlaylist)) {
                            Audio629634.this.playlist = servicePlaylist;
                            Audio629634.this.audioService.startIndex = 0;
                            Audio629634.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio629634.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio629634.this.audioService.setPlaylist(Audio629634.this.playlist);
                        Audio629634.this.audioService.startIndex = 0;
                        Audio629634.this.audioService.setAutoStart(false);
                    }

                    // Auto-play never interrupts: it plays only when the service is stopped, or
                    // paused on a different playlist. For example, autoPlayTrack 3 with the
                    // service paused on this same list plays nothing, yet the request is still
                    // consumed and reset to -1.
                    if (Audio629634.this.autoPlayTrack >= 0) {
                        boolean isCurrentPlaylist = Audio629634.this.playlist.isSameAs(Audio629634.this.audioService.getPlaylist());
                        if (Audio629634.this.audioService.isStopped() || Audio629634.this.audioService.isPaused() && !isCurrentPlaylist) {
                            Audio629634.this.playTrack(Audio629634.this.autoPlayTrack);
                        }
                        Audio629634.this.autoPlayTrack = -1;
                        Audio629634.this.autoPlayFirst = false;
                    } else if (Audio629634.this.autoPlayFirst) {
                        Audio629634.this.playTrack(0);
                        Audio629634.this.autoPlayFirst = false;
                    }
                }

                // The indicators are refreshed last because getShuffleMode and getRepeatMode can
                // fall back to the playlist that was just reconciled.
                Audio629634.this.updateModeIndicators();
            }

            // Only the bound flag is cleared; audioService keeps its last reference, so checks
            // that test audioService alone still pass after a disconnect.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio629634.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // Stores the cache service, then selects and preloads its data files by fixed names;
            // from then on the context actions call it directly instead of sending DOWNLOAD or
            // DELETE intents.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio629634.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Audio629634.this.cacheBound = true;
                Audio629634.this.cacheService.selectCache("audio_cache.dat");
                Audio629634.this.cacheService.preload("Audio629634_cache.dat");
            }

            // cacheHandler is dropped with the binding, while cacheService keeps its last
            // reference.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio629634.this.cacheBound = false;
                Audio629634.this.cacheHandler = null;
            }
        };
        // Toggles the current time label while playback is paused.
        this.trackInfoBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio629634.this.currentTimeView != null) {
                    if (Audio629634.this.blinkVisible) {
                        Audio629634.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio629634.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Flipping after applying makes each tick alternate the label; stopBlinking
                    // forces it back to VISIBLE so stopping never leaves it hidden.
                    Audio629634.this.blinkVisible = !Audio629634.this.blinkVisible;
                }
            }
        });
        // Self-rescheduling ticker: each run reads the service position, updates the bar and
        // label, and posts itself on the seek bar one second later only while the service reports
        // playing, so the loop ends by itself on pause or stop. onStop sets seekBar to null, which
        // also ends it at the next tick.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio629634.this.audioService != null) {
                    if (Audio629634.this.seekBar != null) {
                        int position = Audio629634.this.audioService.getPosition();
                        // A position of -1 means none is known and is shown as 0:00.
                        if (position != -1) {
                            Audio629634.this.seekBar.setProgress(position);
                            Audio629634.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio629634.this.seekBar.setProgress(position);
                            Audio629634.this.setCurrentTimeText("0:00");
                        }
                        if (Audio629634.this.audioService.isPlaying()) {
                            Audio629634.this.seekBar.postDelayed(Audio629634.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // -1 means no vibrant swatch, leaving the controls' background as it is; primaryColor is
        // passed on unchanged, and applyColorTheme treats -1 there as a request for the toolbar
        // theme's text color.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(primaryColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629634_activity_title);
        // The stub is replaced in place by music_controls; setInflatedId(NO_ID) lets the inflated
        // layout keep its own id, so the button lookups below find its children. A null inflate
        // hides the area.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play and pause are cached for updatePlayPauseButtons; the other buttons only need the
        // listener, and any that is missing from the layout is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean autoStartTrackInfo = false;
        if (this.accentColor == -1) {
            this.accentColor = ColorHelper.getAccentColor(this);
        }

        // Restores what onSaveInstanceState wrote, key by key; a restored track-info dialog or
        // pending fetch raises autoStartTrackInfo, which below makes the playlist load use a max
        // age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoStartTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                autoStartTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is reapplied at once so the controls show it before the service
            // reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh start: after recreation the extra is still on the intent, but
            // it was already acted on.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON through
        // the manager and arrives later as a broadcast, while a plain one is built here from the
        // resource arrays and shown at once. When the manager is already loading or expanding,
        // nothing new is started and its broadcast supplies the playlist.
        if (!Audio629634_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629634_track_types, R.array.Audio629634_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age in milliseconds: 86400000 = 24 × 60 × 60 × 1000, one day; 0 is
                // passed instead when track info is showing or pending.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || autoStartTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylistIfStale(maxAge);
            } else {
                // Built with the same path, load mode, modes and id as expandPlaylist uses, so
                // both sources describe the same list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio629634/playlist_1075329_794668_629634";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio629634_track_files, R.array.Audio629634_track_titles, R.array.Audio629634_track_descriptions, R.array.Audio629634_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation these flags were already restored from the Bundle, so they are
            // computed only on a fresh start.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio629634_track_types, R.array.Audio629634_track_files);
                this.needRefreshAction = isExpandable;
                this.playlistExpandable = isExpandable;
            }

            // refreshMenuItem is still null this early, so this only sets refreshPending and
            // onCreateOptionsMenu expands the item later.
            if (Audio629634_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colors from the toolbar theme;
        // onToolbarSwatchReady can repaint later with a real color.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and back-cancel clear showingTrackInfo, so the dialog is not saved as
                // showing or refilled after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio629634.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio629634.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch, drops the pending item and removes the
                // dialog so a later showDialog(3) builds and prepares it afresh; nothing happens
                // if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio629634.this.trackInfoTask != null) {
                            Audio629634.this.trackInfoTask.cancel(true);
                            Audio629634.this.trackInfoTask = null;
                            Audio629634.this.pendingTrackItem = null;
                            Audio629634.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        if (id == 2) {
            // Every section follows one rule: a null or empty value hides its heading, divider and
            // text, otherwise all three are shown with the value. Only the title never hides; it
            // falls back to the track_has_no_title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the view has laid out the new
                        // description text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio629634.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams are fetched as stream metadata unless their URI equals lastBadHtml,
                // in which case empty metadata is shown at once; other items are read as a file,
                // from the app's assets or remotely.
                if (item.source.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataLoadListener listener = new MetadataLoadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingTrackItem = item;
                RemoteLoadListener listener = new RemoteLoadListener(this, item);
                // Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3"; a null or empty folder uses the uri as it is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            fileName = assetFolder + "/" + fileName;
                        }

                        AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task and pending item are cleared,
                        // and the error is shown from a runnable posted to run after this method
                        // returns.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new AssetErrorRunnable(this, item));
                        }
                    }
                    return;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            if (this.uiHandler != null) {
                // With no pending item there is nothing to fetch; a posted runnable handles that
                // case after this method returns.
                this.uiHandler.post(new MissingItemRunnable(this));
            }
        }

    }

    /**
     * Binds the audio service and registers the three local receivers, each step guarded so a
     * repeated onStart neither binds nor registers twice; onStop reverses every step.
     * onServiceConnected calls updatePlayerUi again once the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; only a binding is
            // requested here, not startService.
            Intent startIntent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Acts only for manager-backed playlists: an EXPANDED status triggers another expand and a
     * SAVED status a LOAD with the one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629634_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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
     * Stores the list scroll, player state and current index while the activity is still in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListScroll();
        this.retainedInstance = false;
    }

    /**
     * Writes the keys onCreate reads back. The pending item is written only when present, and the
     * scroll offset only while dialog 2 is showing; without them onCreate sees null and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, cancels cache
     * reconciliation, unbinds, unregisters the receivers and stops the view-driven loops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio629634_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds when a bind was only requested as well, since bindService was already called
        // then; both flags reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views makes updatePlayerUi look them up again and lets
        // progressUpdater stop at its null check; hideRefreshItem also clears refreshPending.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.hideRefreshItem();
    }

    /**
     * Share is forced onto the toolbar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a refresh shown before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629634_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks the radio item matching the stored modes each time the menu opens; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch(repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when handled here; otherwise the base class gets the item. The repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
            case R.id.refresh:
                this.saveListScroll();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                found = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    found = true;
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    found = true;
                } else {
                    found = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    found = true;
                } else {
                    found = false;
                }
                break;
            // The share text comes from the service's now-playing text unless it is the no_track
            // string, followed by the current item's uri when it is shareable; with no track on
            // the service it comes from the playlist's current item; if both give nothing, a
            // listening_to text with the accent color's name is used.
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String track = this.audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.formatTrackText(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, ColorHelper.getColorName(this, this.accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(shareIntent);
                found = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                found = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                found = false;
                break;
            // Sends the stop action to the service's class; nothing is sent before the service has
            // connected at least once.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                found = true;
                break;
            default:
                found = false;
        }

        return found || super.onOptionsItemSelected(item);
    }

    /**
     * Transport buttons send action intents to the service; prev and next only move the local
     * cursor when the service is on another playlist; the shuffle and repeat indicators change the
     * modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service first, then starts at the playlist's current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it does the skipping; otherwise only the
            // highlighted row moves and nothing is played.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }

            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = this.getRepeatMode();
            switch(repeat) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context items carry the track index in the item id and the action in the group id; an id of
     * -1 is not a track action and goes to the base class. Each known group returns true even when
     * a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        Intent intent;
        String message;
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            // Groups 1, 2 and 3 set the ringtone, notification and alarm sound. On API 23 and
            // later the write-settings grant is asked for first; the storage permission step
            // follows in setSoundWithStoragePermission.
            switch(item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithStoragePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsThen(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsThen(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsThen(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                message = this.formatTrackText(shareItem);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, ColorHelper.getColorName(this, this.accentColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows dialog 3; onPrepareDialog starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play: a PLAY intent for this track is wrapped in a PendingIntent
                // and handed to the cache service as its autoplay intent, together with a pending
                // LOAD intent for the playlist manager. Live streams and items that are not
                // cacheable are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents with the same request code that differ only
                            // in extras are matched as one and keep the first extras.
                            int requestId = IdGenerator.next();
                            Playlist list = this.playlist;
                            String title = cacheItem.title;
                            Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", list.id);
                            }

                            playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629634_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio629634_PlaylistManager.createLoadIntent(this, "Audio629634_playlist.json");
                            playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(cacheItem.uri, false, true, pendingIntent);
                                } else {
                                    // Without a connected cache service the same request goes out
                                    // as a DOWNLOAD intent, which also starts that service.
                                    intent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.sylavia.songs.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with the same filters as group 11 and no autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(cacheItem.uri);
                            } else {
                                intent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sylavia.songs.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; there is no intent fallback.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem cacheItem = this.playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            this.cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause, and stop in group 17, act only on the track the service is currently on,
                // and only when the service holds this playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Restart from zero: for the service's current track of this playlist it seeks to
                // 0 and resets the stored cache position; for any other track only the stored
                // position is reset, which needs the cache service. Rows are redrawn only when
                // something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            changed = true;
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter uiAdapter = this.recyclerView.getAdapter();
                            if (uiAdapter != null) {
                                uiAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not connected.
                case 19:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(cacheItem.uri);
                            } else {
                                intent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sylavia.songs.extra.FROM_URI", cacheItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Items use the same group ids onContextItemSelected switches on, with the track index as item
     * id; nothing is added for an invalid index. The ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops the pending item and service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsThen. The
     * grant is checked again instead of trusting resultCode; if granted, the pending request moves
     * on to the storage step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The storage permission request uses the sound group (1, 2, 3) as request code, mapped here
     * to sound types 1, 2 and 4. pendingTrackIndex is read before the reset below, and the reset
     * runs whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    /**
     * Records the request first so the asynchronous permission result can resume it. Without
     * storage access it either explains first, when the system asks for a rationale, and requests
     * on OK, or requests at once; with access it sets the sound now. Group 1 maps to type 1, 2 to
     * 2, 3 to 4, the values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void setSoundWithStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio629634.this.pendingRequestCode = -1;
                                Audio629634.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, equal to requestCode here, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio629634.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio629634.this.pendingRequestCode);
                                break;
                            default:
                                Audio629634.this.pendingRequestCode = -1;
                                Audio629634.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio629634.this.pendingRequestCode = -1;
                        Audio629634.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Stores the request, then offers to open the system screen that grants this package
     * write-settings access; the result returns through onActivityResult with request 50.
     * Declining or cancelling drops the request.
     */
    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio629634.this.pendingRequestCode = -1;
                        Audio629634.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.sylavia.songs"));
                        Audio629634.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio629634.this.pendingRequestCode = -1;
                        Audio629634.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio629634.this.pendingRequestCode = -1;
                Audio629634.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for a ringtone (type 1); each failure shows its own toast. On success the work
     * runs in SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts are registered in
     * onStart.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch(ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * Builds the title followed by album, artist and year in parentheses, using only the non-empty
     * parts, then the uri when shareable, all inside the listening_to format. Example: title "T",
     * album "A", year "Y" and no artist give "T (A, Y)"; artist "B" alone gives "T (B)". With no
     * title, the uri alone is used.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            String album;
            String artist;
            String year;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
                trackText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise sets refreshPending so
     * onCreateOptionsMenu can do it later.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }

        this.refreshPending = this.refreshMenuItem == null;
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshPending = false;
    }

    /**
     * Applies the mode to the activity's and the service's playlist, updates the indicator, stores
     * the name under PLAYLIST_MODE and shows a toast only when text is given, which the menu never
     * passes. commit writes synchronously, so the next getShuffleMode already reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when its tracks differ from the
            // activity's playlist, so a list with the same tracks, such as the instance adopted in
            // onServiceConnected, is not reordered a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            this.showToast(notificationText);
        }

    }

    /**
     * Same pattern as setShuffleMode: the service is told directly, the playlist field is set, the
     * indicator updated and the name stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            this.showToast(notificationText);
        }

    }

    /**
     * Sequential shows the plain shuffle icon in the inactive color; shuffle keeps whichever icon
     * is set and uses the full icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int colorFilter = this.iconColor;
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = this.secondaryIconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Off uses the plain repeat icon in the inactive color and ONE_TRACK the repeat-one icon;
     * ONE_TRACK and ALL_TRACKS both end with the full icon color from the shared setColorFilter
     * below.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int colorFilter = this.iconColor;
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = this.secondaryIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }

    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Pause shows only when playing and the service holds this playlist; play shows in every other
     * case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 takes the text color of the toolbar theme, and if that theme attribute is absent
     * iconColor keeps its previous value. The inactive color is derived from iconColor through the
     * same theme, or equals iconColor without one. Shuffle and repeat start in the inactive color
     * until updateModeIndicators recolors them.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }

        this.secondaryIconColor = this.iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), this.iconColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.iconColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.iconColor);
        }
    }

    /**
     * The stored preference comes first. loadShuffleModePref substitutes SEQUENTIAL when the key
     * is absent, so the playlist, service and SEQUENTIAL fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleModePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the substituted and final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatModePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant; the setters store only mode.name().
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Builds a template playlist with the same path, id and current modes as onCreate, places it
     * in the manager's static current playlist, then asks the manager to expand from the resource
     * arrays and save the result to the JSON file. The refresh spinner stays until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sylavia.songs.Audio629634.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629634_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629634/playlist_1075329_794668_629634";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio629634_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629634_track_files);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629634_track_titles);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629634_track_descriptions);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629634_track_types);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629634_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON with the given max age in milliseconds; the answer
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver reacts to the latter with
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.sylavia.songs.Audio629634.PlaylistManager.action.LOAD", null, this, Audio629634_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629634_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.sylavia.songs.Audio629634.PlaylistManager.action.SAVE", null, this, Audio629634_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629634_playlist.json");
        // The playlist to save goes through the manager's static slot, not through the intent.
        Audio629634_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the current track position when it is the same list.
    private void mergeWithAudioService(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            // With no playlist on the service, the new list is handed over without any index or
            // state carried over.
            if (current != null) {
                Playlist.verify();
                // Index carry-over applies only when the service's list does not match
                // this.playlist; if it matches, only the player state is copied. A service playing
                // some unrelated list returns early, untouched.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when it still points at the item the service
                    // reports. Otherwise the service's current item is looked up in the new list
                    // by identity, then by uri; for example, service at index 4 with that item at
                    // 2 in the new list gives 2. No current item gives -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state so playing or paused carries
                // across.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll and runs any pending auto-play; auto-play needs the service, so without it the flags
     * are kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629634));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Same rule as in onServiceConnected: plays only when the service is stopped,
                    // or paused on another playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * Moves the playlist cursor even when nothing can be played; playback needs an adapter row at
     * that index and the service. The playlist is handed over before the PLAY intent so the index
     * refers to this list.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view lets the next updatePlayerUi overwrite the title with
            // the service's now-playing text.
            this.trackTitleView = null;
            // If the service is not bound, it is bound again with the same intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlayerUi();
        }
    }

    /**
     * Looks the seek bar up on every call, since onStop drops it. When the service holds this
     * playlist, the bar is enabled, scaled to the duration and set to the position, the ticker
     * starts if playing, and a listener seeks on user drags; otherwise the controls reset to the
     * no-track state and the rows redraw.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the title view is not cached yet, no text
                    // was set, or the text is no_track, so a status or error message set earlier
                    // stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    // A duration of -1 is shown as 0:00.
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still holds this playlist; the
                // time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio629634.this.audioService != null) {
                            if (Audio629634.this.isCurrentPlaylistPlaying()) {
                                Audio629634.this.audioService.seekTo(progress);
                            }

                            Audio629634.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and label, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looked up once and cached; does nothing when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set before the view check, so onSaveInstanceState keeps the text even when the
     * view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in this activity's own preferences; restoreListScroll reads back only the
     * row.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * True whenever the service's playlist is the same list as this one, whether playing, paused
     * or stopped; callers use it to decide whether service state and actions apply to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void startBlinking() {
        if (this.trackInfoBlinker != null) {
            this.trackInfoBlinker.start();
        }

    }

    /**
     * Only stops when the time label exists; it is then forced visible so the label is never left
     * hidden.
     */
    private void stopBlinking() {
        if (this.trackInfoBlinker != null && this.currentTimeView != null) {
            this.trackInfoBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only when the cache service is known and the file at its path for the name exists; a
     * null or empty name gives false.
     */
    private boolean hasCachedFile(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null URL, so such a live stream gets empty metadata without a fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * With real metadata the title becomes the item title, a blank line and the song title, or
     * just the item title when the song title is empty, and the summary lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line; status 0 reads offline, anything
     * else online. Artist, album and year are always emptied, which hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            shoutcast = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners with the result. Task and pending item are cleared at once so
     * a state save in between does not restart the fetch; the dialog swap is posted to the UI
     * thread, where dialog 3 is removed and dialog 2 shown scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio629634.this.removeDialog(3);
                    Audio629634.this.setTrackInfo(item, metadata);
                    Audio629634.this.trackInfoScrollY = 0;
                    Audio629634.this.showingTrackInfo = true;
                    Audio629634.this.showDialog(2);
                    Audio629634.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Lower-cases the type label and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds the shuffle and repeat mode names; a separate file from the activity-private
     * preferences used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reuses one Toast so quick repeated taps replace its text instead of queueing new toasts;
     * null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sylavia.songs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results: a loaded or expanded playlist replaces this.playlist, a
         * missing saved file triggers an expand, and an expand error hides the refresh spinner;
         * PLAYLIST_SAVED has no effect here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;
            if ("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service holds no playlist
                // or the list being replaced, meaning the service should follow the new one.
                wasPlaying = Audio629634.this.audioService != null && (Audio629634.this.audioService.getPlaylist() == null || Audio629634.this.audioService.getPlaylist().isSameAs(Audio629634.this.playlist));
                Playlist.RepeatMode repeat = Audio629634.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio629634.this.getShuffleMode();
                Playlist loadedPlaylist = Audio629634_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio629634.this.playlist = loadedPlaylist;
                    // The stored modes override those read from the file, so the latest choice
                    // made on this screen wins.
                    Audio629634.this.playlist.repeatMode = repeat;
                    Audio629634.this.playlist.shuffleMode = shuffle;
                    Audio629634.this.mergeWithAudioService(Audio629634.this.playlist);
                    Audio629634.this.refreshPlaylistView();
                    Audio629634.this.updateModeIndicators();
                    // The loaded list is written straight back through the manager.
                    Audio629634.this.savePlaylist();
                    if (wasPlaying) {
                        Audio629634.this.audioService.setPlaylist(Audio629634.this.playlist);
                        Audio629634.this.audioService.startIndex = 0;
                    }

                    Audio629634.this.updatePlayerUi();
                    if (Audio629634.this.audioService != null && Audio629634.this.isCurrentPlaylistPlaying() && Audio629634.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio629634.this.startBlinking();
                    }
                }
            } else if ("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources.
                Audio629634.this.expandPlaylist();
            } else {
                // Same as the loaded case but without the save, since the expand request already
                // asked for SAVE_AFTER_EXPANDING; the spinner is hidden even when no playlist came
                // back.
                if ("com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    wasPlaying = Audio629634.this.audioService != null && (Audio629634.this.audioService.getPlaylist() == null || Audio629634.this.audioService.getPlaylist().isSameAs(Audio629634.this.playlist));
                    Playlist.RepeatMode repeat = Audio629634.this.getRepeatMode();
                    Playlist.ShuffleMode shuffle = Audio629634.this.getShuffleMode();
                    Playlist loadedPlaylist = Audio629634_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        Audio629634.this.playlist = loadedPlaylist;
                        Audio629634.this.playlist.repeatMode = repeat;
                        Audio629634.this.playlist.shuffleMode = shuffle;
                        Audio629634.this.mergeWithAudioService(Audio629634.this.playlist);
                        Audio629634.this.refreshPlaylistView();
                        Audio629634.this.updateModeIndicators();
                        if (wasPlaying) {
                            Audio629634.this.audioService.setPlaylist(Audio629634.this.playlist);
                            Audio629634.this.audioService.startIndex = 0;
                        }
                    }

                    Audio629634.this.hideRefreshItem();
                } else if (!"com.sylavia.songs.Audio629634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.sylavia.songs.Audio629634.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status name is parsed with valueOf, so an unknown name throws; only
                    // ERROR_EXPANDING has an effect.
                    String statusString = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Audio629634.this.hideRefreshItem();
                                break;
                            default:
                                break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so playback of
         * another list never changes these controls. STATE_CHANGED sets buttons, blinking and
         * progress and then redraws the rows; the other actions update a single label or the bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio629634.this.isCurrentPlaylistPlaying()) {
                if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.sylavia.songs.extra.STATE");
                    intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed by name with valueOf; each case sets the buttons
                    // and blinking to match.
                    switch(AudioService.PlayerState.valueOf(stateString)) {
                        case Preparing:
                            if (Audio629634.this.audioService != null) {
                                Audio629634.this.setTrackTitle(Audio629634.this.audioService.getNowPlayingText());
                            }

                            Audio629634.this.updatePlayPauseButtons(true);
                            Audio629634.this.stopBlinking();
                            if (Audio629634.this.seekBar != null) {
                                Audio629634.this.seekBar.setProgress(0);
                            }

                            Audio629634.this.setCurrentTimeText("0:00");
                            break;
                        // On stop the title is blanked unless it already reads no_track.
                        case Stopped:
                            Audio629634.this.resetProgress();
                            Audio629634.this.updatePlayPauseButtons(false);
                            Audio629634.this.stopBlinking();
                            if (Audio629634.this.statusText != null && !Audio629634.this.statusText.equals(Audio629634.this.getString(R.string.no_track))) {
                                Audio629634.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio629634.this.updatePlayerUi();
                            Audio629634.this.updatePlayPauseButtons(true);
                            Audio629634.this.stopBlinking();
                            break;
                        case Paused:
                            Audio629634.this.updatePlayPauseButtons(false);
                            Audio629634.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio629634.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio629634.this.seekBar != null) {
                            int time = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
                            Audio629634.this.seekBar.setProgress(time);
                            Audio629634.this.setCurrentTimeText(TimeFormatter.format(time));
                        }
                        return;
                    }
                    // An empty text becomes no_track; a non-empty text arriving while stopped is
                    // blanked when the title does not read no_track, matching the Stopped case.
                    if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = Audio629634.this.getString(R.string.no_track);
                        } else if (Audio629634.this.audioService != null && Audio629634.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio629634.this.statusText != null && !Audio629634.this.statusText.equals(Audio629634.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }

                        Audio629634.this.setTrackTitle(nowPlaying);
                        return;
                    }

                    if (!"com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {
                        // An error message, when present, replaces the track title.
                        if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                Audio629634.this.setTrackTitle(errorMessage);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with files on disk and with
     * the audio service's playback, off the UI thread, then redraws the rows if anything changed.
     * All state is read through activity, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629634 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            // Without a playlist and a known cache service nothing is checked and the result is
            // false.
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With the audio service known, records are also aligned with playback; without it
                // only the download flags are reconciled.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Outside the current playlist the comparison item is AudioItem.empty().
                    AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();

                    // isCancelled is checked per item, so onStop's cancel stops the loop between
                    // items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isNowPlaying = item.isSameAs(currentTrack);
                            if (this.activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    // A record marked cached is marked not cached when its file is
                                    // gone or caching is disabled.
                                    if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED record is flagged when caching is on
                                    // and its file exists, otherwise reset to NONE; both count as
                                    // a change.
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-queued only while auto-download is on.
                                // Live streams and items that are not downloadable are never
                                // queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isNowPlaying)) {
                                    // A record still marked PLAYING or STREAMING that is not this
                                    // playlist's now-playing item is moved to STOPPED.
                                    this.activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The now-playing item gets STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other state it is left
                            // as it is.
                            if (isCurrentPlaylist && isNowPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(fromUri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Same flag reconciliation as above, without queueing or playback states.
                    int size = this.activity.playlist.size();

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task never redraws.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

}
