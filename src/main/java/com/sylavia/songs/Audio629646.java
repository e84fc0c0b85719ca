/*
 * Shows a playlist of audio tracks in a RecyclerView and mirrors a bound AudioService in the play,
 * pause, seek, time, shuffle and repeat controls, steering the service through start intents and
 * direct calls. The playlist is either built at once from resource arrays or, when expandable,
 * requested from Audio629646_PlaylistManager, whose local broadcasts hand back a loaded or
 * expanded playlist that is reconciled with the service's own. onStart binds the service and
 * registers the receivers, and onStop undoes both. Context menus open a track-info dialog filled
 * by background tasks, share a track, or set it as a system sound after a permission flow.
 */
package com.sylavia.songs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * Acts as the click listener for the transport and mode buttons and as the adapter's item-click
 * and context-menu listener, so row taps and long-presses arrive here as positions into playlist.
 * Most fields below are shared between lifecycle callbacks, the service connection and the
 * broadcast receivers, which Android calls on the main thread.
 */
public class Audio629646 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean debugMode = true;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the accent colour as not yet resolved, and onCreate fills it from ColorHelper only
     * in that case. Its colour name is used as the share text of last resort when no track label
     * is available.
     */
    int accentColor = -1;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Text shown by the track-info dialog (id 2). Task callbacks write these fields before
     * showDialog(2), onPrepareDialog copies them into the views, and onSaveInstanceState and
     * onCreate carry them across recreation so a reopened dialog shows the same content.
     * trackInfoScrollY is the description scroll offset applied on the next prepare.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background fetch behind the progress dialog (id 3). Cancelling that dialog or destroying
     * the activity cancels it, and the completion paths set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata request answered with HTML instead of data.
     * hasNewHtml compares each request against it, so that uri skips the fetch next time and goes
     * straight to an info dialog with empty metadata. It survives recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; its OK button and cancel clear it. It
     * decides whether onPrepareDialog fills the dialog and whether the scroll offset is saved, and
     * after recreation it makes onCreate ask for the stored playlist with a max age of 0 instead
     * of a day.
     */
    boolean showingTrackInfo;
    private android.support.v4.content.LocalBroadcastManager localBroadcasts;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked, and it is put back into the title view after recreation.
     */
    private String statusText;
    /**
     * Which system sound (1 ringtone, 2 notification, 3 alarm) and which playlist index wait for a
     * permission answer. Both are -1 when nothing is pending and are reset after a permission
     * result, refusal or cancel, so onActivityResult does nothing once the flow has ended.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true from onServiceConnected until an unbind or disconnect; bindPending
     * marks a bindService call that is still waiting for its connection. onStart binds only when
     * both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean bindPending;
    private boolean cacheBound;
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private Audio629646.SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Chooses the playlist source: true means the list comes from Audio629646_PlaylistManager
     * through load or expand broadcasts, false means onCreate builds it directly from resource
     * arrays. It also gates saving in onStop and reloading in onRestart, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private CacheBinding cacheState;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already
     * showing instead of queueing another one.
     */
    private android.widget.Toast toast = null;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu starts the spinner once the item exists. needRefreshAction decides
     * whether the refresh item stays in the menu at all, and both flags survive recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private android.widget.TextView totalTimeView;
    private android.widget.TextView currentTimeView;
    private android.widget.TextView trackTitleView;
    private android.widget.SeekBar seekBar;
    /**
     * Tints for the transport controls and the active or inactive mode indicators.
     * applyThemeColors replaces these starting values from the toolbar theme or from the swatch
     * text colour when either is available.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Switches for the context-menu entries and the toolbar share action. The first four gate both
     * adding their menu entry and handling its selection; shareActionEnabled decides whether the
     * share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * Track whose info the progress dialog is fetching. The context menu sets it before
     * showDialog(3), onPrepareDialog reads it to pick a task, and completion or cancel clears it.
     * It is saved so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    /**
     * Created on the thread that constructs the activity, the main thread, so task callbacks post
     * dialog removal and display through it.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService. On connection it refreshes the controls, starts blinking if this
     * playlist is paused, reconciles the activity's playlist with the service's, and then plays
     * any track that was requested.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference whose get() result is checked for
            // null below, so the later steps tolerate a connection without a live service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null) {
                // A paused track of this playlist blinks its time.
                if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Three outcomes: the service has no tracks, so it takes ours; it holds the same
            // playlist, so we adopt its instance, with its current index and state, and hand it to
            // the adapter; or it holds another playlist, which is left untouched here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // There is no playlist yet in the service -- if we already have one defined
                    // here, then transfer it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // There is a playlist in the service, and it's the same one we're using.
                    // Copy the service's playlist to our variable since we'll want to refer to
                    // it here, and transfer it to the adapter so the view will display accurate
                    // information.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A requested track starts only when the service is stopped, or paused on a
                // different playlist, so a track of this playlist that is already playing or
                // paused keeps going. Example: service paused on this playlist with autoPlayTrack
                // 3, nothing plays, yet autoPlayTrack still drops to -1, so the request is spent
                // either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn now that the service exists as a fallback source for the
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Audio629646_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Visibility is taken from blinkVisible before it flips, and blinkVisible starts
                // false, so the first tick hides the label, the second shows it, the third hides
                // it again, and so on.
                currentTimeView.setVisibility(blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service; a position of -1 means none
     * is known and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself only while playing, so pausing or stopping ends the chain
                    // after one more pass. onStop nulls seekBar, which also ends it, because the
                    // next run then does nothing and posts nothing.
                    if (audioService.isPlaying()) {
                        // Update the progress again after a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used in onStart and onStop to register and unregister the three local-broadcast
        // receivers.
        localBroadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629646_activity_title);

        // Inflates the player controls in place of the stub; NO_ID leaves the inflated root with
        // the id from its own layout instead of replacing it. If inflation yields nothing, the
        // stub is hidden.
        android.view.ViewStub stub = (android.view.ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(android.view.View.GONE);
        }

        // Play and pause are cached because their visibility is toggled on every state change; the
        // other buttons only need their click listener, so they stay local.
        if (playButton == null) {
            playButton = (android.widget.ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        android.widget.ImageButton prevButton = (android.widget.ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        android.widget.ImageButton nextButton = (android.widget.ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        android.widget.ImageButton shuffleButton = (android.widget.ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        android.widget.ImageButton repeatButton = (android.widget.ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view and its vertical layout manager have to exist before any playlist
        // arrives, because refreshPlaylistView, playTrackAt and the scroll helpers use them
        // without creating them.
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorHelper.getAccentColor(this);

        // True when a track-info fetch was under way before recreation; together with
        // showingTrackInfo it picks the playlist load age below.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        android.content.Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested or the screen is being recreated. It is consumed
            // once, by onServiceConnected or refreshPlaylistView, whichever finds both a playlist
            // and a service first.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, a playlist is set up now. An expandable one is requested from
        // the manager with a max age of one day (24 * 60 * 60 * 1000 = 86,400,000 ms), or 0 when
        // an info dialog was open or pending, and arrives later by broadcast; any other is built
        // synchronously from the four resource arrays and shown at once.
        if (!Audio629646_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio629646_track_types,
                            R.array.Audio629646_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000 : 0);
            }
            else {
                // Builds the fixed playlist from parallel resource arrays of files, titles,
                // descriptions and types, with the persisted shuffle and repeat modes and the
                // class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio629646/playlist_1075329_794668_629646";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio629646_track_files, R.array.Audio629646_track_titles,
                        R.array.Audio629646_track_descriptions, R.array.Audio629646_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so no new request is made and the result comes through
            // the playlist receiver. Only a fresh start recomputes the flags that recreation would
            // otherwise restore, and a running expansion shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629646_track_types,
                        R.array.Audio629646_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio629646_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Insert the content banner ad
        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        android.view.Display display = ((android.view.WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme; the swatch
        // callback may later repeat this with a concrete colour.
        applyThemeColors(-1);
    }

    /**
     * Base-class hook that supplies the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the managed dialogs on the first showDialog for each id. 2 is the track-info dialog,
     * whose inflated view is kept in trackInfoView so prepare and save can reach its fields;
     * closing it by OK or cancel clears showingTrackInfo. 3 is the indeterminate progress dialog
     * shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(android.content.DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                android.app.ProgressDialog dialog = new android.app.ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        // Cancelling the progress dialog while a fetch runs cancels the fetch and
                        // removes the dialog, so the next showDialog(3) builds a fresh one and
                        // starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the info views from the
     * trackInfo fields; for 3 it starts the background fetch, so each showDialog(3) with a pending
     * item launches one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each of the five sections (artist, album, year, shoutcast status, description)
                // is shown with its heading and divider only when its text is non-empty and hidden
                // completely otherwise; the title instead falls back to track_has_no_title when
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    android.widget.TextView textView = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    android.view.View heading = trackInfoView.findViewById(R.id.artist_heading);
                    android.view.View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(android.view.View.VISIBLE);
                        if (line != null)
                            line.setVisibility(android.view.View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(android.view.View.VISIBLE);
                            // The scroll is posted so it runs after the view has laid out the
                            // newly set description text.
                            final android.widget.ScrollView scrollView = (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(android.view.View.GONE);
                        if (line != null)
                            line.setVisibility(android.view.View.GONE);
                        if (textView != null)
                            textView.setVisibility(android.view.View.GONE);
                    }
                }
            }
            break;

            case 3: {
                // Fetch the track info in the background; the result is shown in dialog 2
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch server metadata unless this uri is the last one that
                    // answered with HTML, in which case the dialog opens with empty metadata
                    // straight away. Other tracks read their tags: packaged assets through a file
                    // descriptor, anything else by uri.
                    if (item.source.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfoDialog(item, metadata != null ? metadata : TrackMetadata.empty());
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // An HTML answer (a page that does not parse, -1, or an HTTP
                                    // error page, -3) records this uri, so the next request for it
                                    // skips the fetch.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = item.uri;
                                }
                            });
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackDetails details) {
                                // The tag tasks read no shoutcast or description text.
                                if (details != null)
                                    onCompleted(details.title, details.album, details.artist, details.year, null, null, null);
                                else
                                    onCompleted(null, null, null, null, null, null, null);
                            }

                            public void onCompleted(final String title, final String album,
                                                    final String artist, final String year,
                                                    final String shoutcast,
                                                    final String description,
                                                    final TrackMetadata metadata) {
                                removeDialog(3);
                                infoTask = null;
                                pendingTrackItem = null;
                                // An empty or missing tag title falls back to the playlist item's
                                // own title; the remaining fields are shown only if the tags
                                // supplied them.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = shoutcast;
                                trackInfoDescription = description;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            this.infoTask = infoTask;

                            try {
                                String assetName = item.uri;

                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder a and uri b.mp3 give a/b.mp3.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    assetName = playlist.folder + "/" + assetName;

                                infoTask.execute(getAssets().openFd(assetName));
                            }
                            catch (java.io.IOException e) {
                                // When the asset cannot be opened, the dialog falls back to the
                                // metadata already stored on the playlist item. The switch is
                                // posted because this code runs inside onPrepareDialog of the very
                                // dialog being removed.
                                e.printStackTrace();

                                this.infoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                            this.infoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item, for example after the fetch was cancelled, there is
                    // nothing to fetch, so the progress dialog is removed on a later pass of the
                    // message loop rather than while it is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Saves the info-dialog state, the bad-HTML uri, the status text and the playlist and refresh
     * flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A bgColor of -1 means no swatch colour, so the controls keep their background. The text
     * colour goes to applyThemeColors in any case, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            android.widget.LinearLayout layout = (android.widget.LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled, the share item is pinned to the toolbar with its share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is wanted. A spinner requested before
        // the menu existed starts now that the item does; otherwise the item is removed and the
        // reference cleared so startRefreshAnimation defers again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes: SEQUENTIAL maps to shuffle off and any
     * other shuffle mode to on; ALL_TRACKS, ONE_TRACK and anything else map to repeat all, single
     * and off.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        android.view.MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            android.view.SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            android.view.SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position is stored before the expansion replaces the list, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Share text prefers the service: its now-playing text, unless empty or the no_track
            // string, followed by the current item's uri when shareable. Without a service track,
            // the playlist's current item gives a trackLabel; when neither gives anything,
            // listening_to is filled with the accent colour name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = trackLabel(playlist.getCurrentItem());
                }

                if  (message.length() == 0)
                    message = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            // The shuffle choices leave result false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio629646.this, audioService.getClass()));
                }
                result = true;
                break;

        }

        // The base class sees only items left unhandled here.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a storage-permission request made by requestSetSoundPermission: the code picks
     * ringtone, notification or alarm, and the sound is set only when the first result is a grant.
     * The pending code and index are cleared whatever the outcome, including for codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permission[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed and a
     * request is still pending, it continues with the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                        requestSetSoundPermission(permissionRequestCode, pendingTrackIndex);
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629646_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The menu item id carries the row position and the group id carries the action, and
     * onContextItemSelected reads both back. Info is offered only for an existing item, and
     * ringtone only on devices with a phone radio.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, using the item id as the playlist index; an id of -1 goes
     * straight to super. Sound groups 1 to 3 first secure write-settings permission, then storage
     * permission, before the sound is set.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = true;

        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex != -1) {
            int index = menuItemIndex;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestSetSoundPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestSetSoundPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestSetSoundPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                // Sends the track's label as plain text through ACTION_SEND; a missing item or
                // playlist shows an error toast and no intent is started.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String message = trackLabel(item);
                                if  (message.length() == 0)
                                    message = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stores the item, then showDialog(3) lets onPrepareDialog start the matching
                // fetch task.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track with autoplay: a PLAY intent for the
                // service, carrying index, playlist id, manager prefix, title and a PendingIntent
                // that loads the stored playlist, is wrapped in a PendingIntent and handed to the
                // cache service. Without a bound cache service, the same request goes out as a
                // DOWNLOAD start intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // PendingIntents that differ only in their extras would otherwise
                            // count as the same one.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            String title = item.title;
                            Intent serviceIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                serviceIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", currentPlaylist.id);
                            serviceIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629646_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                serviceIntent.putExtra("com.sylavia.songs.extra.TITLE", title);

                            Intent loadIntent = Audio629646_PlaylistManager.createLoadIntent(this, "Audio629646_playlist.json");
                            serviceIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                else {
                                    cacheService.download(item.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, directly when the cache service is bound or
                // through a DOWNLOAD start intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                                cacheService.enqueueDownload(item.uri);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it this selection does
                // nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;

                case 14:
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop apply only when the service holds this playlist and the selected
                // row is its current track.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

                // Restart: for the current track of this playlist the service seeks to 0; for that
                // track or any other, a bound cache service also gets the item's size reset to 0.
                // The list is redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean sizeChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            sizeChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            sizeChanged = true;
                        }

                        if (sizeChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                // Deletes the cached copy, through the bound cache service or through a DELETE
                // start intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                            else
                                cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;

                default: {
                    result = super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the list position together with the playlist's player state and current index
     * whenever the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Binds the service with a START intent unless it is bound or a bind is pending, then
     * registers each receiver once; the null checks keep a receiver from being registered twice.
     * The controls are then refreshed from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent startIntent = new Intent("com.sylavia.songs.audio.action.START", null,
                    Audio629646.this, AudioService.class);
            startIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylavia.songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcasts.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio629646.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcasts.registerReceiver(playlistReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * Mirrors onStart: the service is unbound and each receiver unregistered and cleared, so the
     * next onStart sets them all up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist in case anything has changed.
        if (playlistExpandable && !Audio629646_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A running cache sync is cancelled so it stops changing cache state once the screen is
        // hidden.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens while bound or while a bind is pending, which keeps unbindService from
        // being called for a connection that was never requested.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the views be looked up again later and ends any pending
        // progressUpdater pass, which needs seekBar.
        trackTitleView = null;
        seekBar = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        stopRefreshAnimation();
    }

    /**
     * When returning to an expandable playlist, the manager's stored status decides the next step:
     * EXPANDED starts a fresh expansion, SAVED a load with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629646_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity is torn
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Insert the content ad
        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks the seek bar up again each time because onStop clears it. With the service playing
     * this playlist, the bar is enabled and set from the service's duration and position, the
     * title may take the now-playing text, the progress loop starts if playing, and drags are sent
     * to the service. Otherwise each control is reset to its empty state.
     */
    private void updatePlayerUi() {
        seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view is not cached yet, nothing was
                    // shown, or it shows no_track, so status and error text set by the receiver
                    // stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormatter.format(duration);
                    else
                        text = "0:00";
                    setTotalTimeText(text);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // A drag seeks only if this playlist is still the service's at that moment; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Nothing of ours is playing: the bar is disabled and zeroed, play is shown,
                // blinking stops, the title reads no_track and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows one of play and pause: pause only when the service both plays and holds this playlist.
     * The buttons are looked up lazily in case onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean reallyPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (android.widget.ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (reallyPlaying)
                playButton.setVisibility(android.view.View.GONE);
            else
                playButton.setVisibility(android.view.View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (android.widget.ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (reallyPlaying)
                pauseButton.setVisibility(android.view.View.VISIBLE);
            else
                pauseButton.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons see the
     * latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Does nothing without the time view; otherwise it stops the timer and leaves the label
     * visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Asks the manager service to load the stored playlist file within the given age limit; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.sylavia.songs.Audio629646.PlaylistManager.action.LOAD", null,
                Audio629646.this, Audio629646_PlaylistManager.class);
        loadIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629646_playlist.json");
        loadIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the SAVE intent starts, not through the intent itself.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.sylavia.songs.Audio629646.PlaylistManager.action.SAVE", null,
                Audio629646.this, Audio629646_PlaylistManager.class);
        saveIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629646_playlist.json");

        Audio629646_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Seeds the manager with an expander's playlist carrying path, modes and id, and passes the
     * resource ids of the four track arrays plus the file name and a save-after-expanding flag.
     * The spinner started here is stopped by the receiver's PLAYLIST_EXPANDED branch or by
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.sylavia.songs.Audio629646.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629646_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629646/playlist_1075329_794668_629646";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio629646_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629646_track_files);
        expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629646_track_titles);
        expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629646_track_descriptions);
        expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629646_track_types);
        expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629646_playlist.json");
        expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Without the menu item yet, the request is remembered in progressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll position. A pending auto-play request is consumed here when the service is
     * already bound, under the same stopped-or-other-playlist rule as in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio629646);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Clears the fetch state at once; the dialog switch is posted to the handler because one
     * caller is onPrepareDialog of the very progress dialog being removed.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // TrackMetadata.empty() is compared by identity as the no-data marker. With
                    // data, the title gains the server's song title after a blank line, and the
                    // shoutcast section lists online state, current and unique listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        status += sep;
                        status += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        status += sep;
                        status += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        status += sep;
                        status += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        status += sep;
                        status += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no tag fields, so artist, album and year are blanked, the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds listening_to text from an item: its title, then whichever of artist, album and year
     * are present, in that order inside one pair of brackets, then the uri if shareable. Example:
     * title T, artist A, no album, year Y gives T (A, Y). A null item gives an empty label inside
     * listening_to.
     */
    private String trackLabel(AudioItem item) {
        String message = "";

        if (item != null) {
            String temp = item.title;
            if (temp != null && temp.length() > 0) {
                message = temp;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    message += " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum)
                            message += ", " + album;
                        if (haveYear)
                            message += ", " + year;
                    }
                    else if (haveAlbum) {
                        message += album;
                        if (haveYear)
                            message += ", " + year;
                    }
                    else if (haveYear) {
                        message += year;
                    }

                    message += ')';
                }

                if (item.isShareable()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            }
            else {
                // Without a title only the uri is used, and the shareable check is skipped.
                temp = item.uri;
                if (temp != null && temp.length() > 0)
                    message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Named preference file for the persisted shuffle and repeat modes; unlike getPreferences it
     * is not tied to this activity's class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sylavia.songs.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: persisted preference, then the playlist, then the service, then
     * SEQUENTIAL. loadShuffleMode supplies SEQUENTIAL itself for a missing key, so the later
     * sources matter only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Same resolution order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();

        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Same as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Stores the first completely visible row, or 0 when none is (such as an empty list), plus the
     * playlist's player state and current index, in this activity's private preferences; commit
     * writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the stored row index is read back, and the list scrolls to it, or to row 0 when none
     * was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePosition);
        }
    }

    /**
     * True only when the service exists and holds a playlist isSameAs ours; many updates depend on
     * it so another playlist's playback leaves this screen alone.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Transport and mode buttons. prev and next drive the service when it holds this playlist, and
     * otherwise just move the local current index and redraw the list.
     */
    @Override
    public void onClick(android.view.View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                // Play hands our playlist to the service and starts at the playlist's current
                // index, or 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", track);
                        intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio629646.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio629646.this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                Audio629646.this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                Audio629646.this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Marks the index current, then, if the adapter has an item there and the service is bound,
     * gives the service this playlist and starts PLAY at that index. Without a service only the
     * index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        AudioItem item = rvAdapter != null ? ((PlaylistAdapter) rvAdapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
            }

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next updatePlayerUi rewrite the title
                // from the now-playing text.
                trackTitleView = null;

                // If the service is not bound yet, the same PLAY intent is used to bind, and
                // onServiceConnected then refreshes the controls instead of the direct update
                // below.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlayerUi();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to our playlist (shuffling it for SHUFFLE) and to the service's playlist,
     * redraws the indicator and persists the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // If the playlists aren't the same, it is possible that the same track won't be
            // current afterwards. If they are the same, then we assume that the current
            // playlist was already shuffled, so the current track wouldn't have changed.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? servicePlaylist.hasSameTracks(playlist) == false : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the plain shuffle
     * icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        android.widget.ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SHUFFLE: {
                    color = activeColor;
                }
                break;

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service, the playlist, the indicator and the REPEAT_MODE
     * preference, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain icon, tinted active
     * and inactive respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        android.widget.ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second permission step for setting a sound. Without storage permission it requests it, first
     * explaining why when the system suggests a rationale, and returns; onRequestPermissionsResult
     * then finishes. With permission already granted it sets the sound at once and clears the
     * pending state.
     */
    private void requestSetSoundPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale's OK requests with permissionRequestCode as read at click time;
                // the negative button, another button or cancelling the dialog clears the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat.requestPermissions(Audio629646.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        switch (requestCode) {
            case 1:
                setItemAsSound(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, and the which argument tells them apart.
     */
    private void showConfirmDialog(String message, final android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * First permission step: explains the need and, on OK, opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sylavia.songs"));
                                startActivityForResult(intent, 50);
                                break;

                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The write-settings grant exists from Android 6.0 (API 23); earlier versions need no grant,
     * so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the type is ringtone; each failure shows a toast. Passing all,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sound = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (sound != null) {
                    if (sound.source.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                android.widget.Toast.LENGTH_LONG).show();
                    else {
                        if (!hasPhoneService() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", sound);
                            intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toasts; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String type = "";
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case android.media.RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return type;
    }

    /**
     * Counts as having phone service unless the TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having it.
     */
    private boolean hasPhoneService() {
        android.telephony.TelephonyManager manager = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasService = true;

        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == android.telephony.TelephonyManager.PHONE_TYPE_NONE)
                hasService = false;
        }

        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 takes the text colour from the toolbar theme when one is set. The inactive
     * colour is derived from that theme and the active colour, or equals the active one without a
     * theme. Transport buttons and the title and time labels get the active colour, while both
     * mode indicators start inactive until their update methods run.
     */
    private void applyThemeColors(int mainTextColor) {
        if (mainTextColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
        }
        else {
            activeColor = mainTextColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), activeColor);

        mainTextColor = activeColor;

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(mainTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(mainTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        android.widget.TextView textView = (android.widget.TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(mainTextColor);
        textView = (android.widget.TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(mainTextColor);

        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(mainTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(mainTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (android.widget.TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(mainTextColor);
    }

    /**
     * Carries the service's playlist state over to a newly loaded playlist and hands the
     * new playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // If the service's playlist neither matches the one shown so far nor is the new
                // one, it belongs to other playback and is left alone. Otherwise the service's
                // current track is carried over: its index when that still points at the service's
                // current item, else the item's position in the new playlist by identity, then by
                // uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes over the service's player state and then replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (!"com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sylavia.songs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this playlist;
     * other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            boolean isMine = isPlayingThisPlaylist();

            String text;

            if (isMine) {
                if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.sylavia.songs.extra.STATE");
                    intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                    // The state extra has to name a PlayerState constant, since valueOf throws on
                    // anything else.
                    switch (AudioService.PlayerState.valueOf(text)) {
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // After a stop the title is blanked unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                        break;

                        case Playing: {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;

                        // Preparing shows the pause button and the new track's title before
                        // playback starts, with the position reset to 0:00.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                        default:
                            break;
                    }

                    // In order for the UI to blink currently playing or paused tracks, notify the
                    // recycler view that the data set has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track; non-empty text is blanked instead when the
                    // service is stopped and the title already shows something other than
                    // no_track.
                    text = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are ignored here; tracks are changed explicitly.
                }
                else if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both replace the playlist, apply the
     * remembered modes, reconcile it with the service, redraw the list and indicators, and give it
     * to the service when the service was on our old playlist or had none. LOADED also saves and
     * refreshes the controls, and NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because afterwards isSameAs would compare
                // the service against the new list.
                boolean isPlayingThisPlaylist = audioService != null;

                if (isPlayingThisPlaylist) {
                    isPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                // Read the modes before the loaded playlist replaces the current one.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                // The manager hands its result over through its static current playlist; null
                // leaves the screen unchanged.
                Playlist newPlaylist = Audio629646_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        // Blinking resumes when this playlist is paused, as in onServiceConnected.
                        if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null;

                if (isPlayingThisPlaylist)
                    isPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629646_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            }
            else if ("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sylavia.songs.Audio629646.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs handling; the status string must name a
                    // PlaylistStatus constant or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Row taps play that track; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private CacheSyncTask cacheTask;

    /**
     * Synchronizes the cache state with the playlist.
     */
    final class CacheSyncTask extends android.os.AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it without a null check.
         */
        Audio629646 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Runs only with a playlist and a bound cache service. Walking the tracks until
            // cancelled, for each one with a cache entry it aligns the pinned flag with the keep
            // setting and whether the cached file exists. With the audio service bound it also
            // requeues queued tracks when auto-download is on, marks stale playing entries
            // stopped, and marks the service's current track as streaming, playing or paused.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keep = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int count = activity.playlist.size();

                    CacheItem.CacheState state;

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;

                            boolean isPlayingThisTrack = item.isSameAs(playingItem);

                            if (activity.cacheService.containsItem(filename)) {
                                // Clear the saved flag if the setting is off or if it is on and the
                                // file for that item is missing.
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // Example: a pinned entry with keep on but its file gone is
                                // unpinned; with keep off it is unpinned even if the file exists.
                                if (cacheItem.pinned) {
                                    if (
                                            (keep && Audio629646.isCachedFile(activity, cacheItem.fileName)) == false) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                // Also check for the setting when the file has been deleted but
                                // the default behavior is to keep the file.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned entry whose file still exists and
                                    // should be kept becomes pinned; otherwise it drops back to
                                    // NONE. Both count as a change.
                                    if (keep && Audio629646.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (item.source.isLiveStream() == false) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Example: an entry left PLAYING while the service moved to
                                    // another track or playlist is set to STOPPED.
                                    if (isPlayingThisPlaylist == false || isPlayingThisTrack == false) {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track of this playlist gets the live state:
                            // STREAMING or PLAYING while playing, PAUSED when paused.
                            if (isPlayingThisPlaylist && isPlayingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(filename,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pin and download rules apply.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;

                            if (activity.cacheService.containsItem(filename)) {
                                // Clear the saved flag if the setting is off or if it is on and the
                                // file for that item is missing.
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    if (
                                            (keep && Audio629646.isCachedFile(activity, cacheItem.fileName)) == false) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                // Also check for the setting when the file has been deleted but
                                // the default behavior is to keep the file.
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && Audio629646.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * The list is redrawn only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;

            if (isCancelled() == false) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A cached file counts only with a bound cache service, a non-empty file name and a file
     * existing at the path the service gives for it.
     */
    static boolean isCachedFile(Audio629646 activity, String filePath) {
        return activity.cacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.cacheService.getItemPath(filePath)).exists();
    }

    /**
     * True for a non-null uri other than lastBadHtml. Example: with lastBadHtml null, any non-null
     * uri is new; after uri u answered with HTML, u is no longer new until a different uri is
     * recorded.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && uri.equals(lastBadHtml) == false;
    }

}
