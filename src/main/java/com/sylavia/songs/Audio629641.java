/*
 * Shows one playlist of audio tracks as a list with a player bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and times) and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when those arrays can be expanded,
 * loaded or expanded by Audio629641_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a service sync and an adapter refresh. The
 * playlist and audioService fields are the shared state: the buttons, the list rows and the
 * receivers all compare the two with isSameAs before acting on the service. onStart binds the
 * service and registers the receivers, and onStop undoes both, so UI updates only arrive between
 * those calls. A long press on a row offers track info, caching, ringtone, notification and alarm
 * sounds and sharing, and the sound options pass through write-settings and storage permission
 * steps first.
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
 * Acts as the click listener for every player-bar button and as PlaylistAdapter's listener, so row
 * taps arrive in onItemClick and row menus are built in onCreateContextMenu with the row index.
 */
public class Audio629641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	
	/**
	 * Static, so all instances of this screen share one checker; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	/**
	 * Last text given to setTrackTitle; it is saved with the instance state, and the no_track
	 * string in it means that no track title is shown yet.
	 */
	private String statusText;
	private View infoView;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	/**
	 * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState, reapplied by
	 * a posted scrollTo in onPrepareDialog and reset to 0 when new info is shown.
	 */
	int  infoScrollY;
	/**
	 * The trackInfo strings are filled by setTrackInfo or the tag callback before dialog 2 opens;
	 * a null or empty value hides that field's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; cleared when a result, an
	 * error or a cancel arrives. If it is still set in the saved state, onCreate reloads the
	 * playlist with a maximum age of 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Fetch that runs for the info dialog; it is cancelled in onDestroy and when the progress
	 * dialog is cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml with a stream URI: when they are equal, no metadata fetch runs and the
	 * info dialog opens with empty metadata. Fetch errors -1 and -3 store the returned page here.
	 */
	volatile String lastHtml;
	private Audio629641.CacheSyncTask cacheSyncTask;
	private MenuItem refreshItem;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheBinding cacheBinding;
	/**
	 * True when the track arrays can be expanded; only then does the screen load, expand, reload
	 * on restart and save the playlist through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true once the service and playlist are ready, track 0 is played and the flag is
	 * cleared; onCreate starts it as false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner and startRefreshIndicator clears the flag.
	 */
	private boolean refreshRunning;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it and refreshItem
	 * stays null.
	 */
	private boolean needsRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and a
	 * recreation with it set reloads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means the color is not resolved yet; onCreate then takes the accent color, which the
	 * share fallback text names.
	 */
	int themeColor = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry the chosen sound action and row across the
	 * permission dialogs, the system settings screen and the permission callback; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	private Playlist playlist;
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * A single Toast is kept and re-used, so a quick run of mode changes replaces the text shown
	 * instead of queuing a toast for each.
	 */
	private Toast toast = null;
	/**
	 * Both tint colors are overwritten by applyThemeColors, which onCreate calls before any mode
	 * icon is tinted.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * serviceBound is set only by onServiceConnected, and serviceBindRequested as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending
	 * and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Which visibility the blink runnable applies next; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Flashes the current-time view while playback is paused: each tick shows or hides the view
	 * and flips blinkVisible. stopBlink ends the cycle and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a first creation, or -1 for none; whichever runs
	 * first of onServiceConnected and refreshAdapter with both a playlist and a service consumes
	 * it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService: on connect it records the service, refreshes the player bar and
	 * makes the service and this screen share one playlist before any pending auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		
		
		public final void onServiceConnected(ComponentName compName, IBinder binder) {
			// The service comes through a reference held by the binder, so it can be null here;
			// every later use in this method checks for that.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist merge below, so the bar reflects whatever list the service
			// already holds.
			updatePlaybackUi();
			if (audioService != null) {
				// A paused track on this list starts the blinking time right away, as the Paused
				// broadcast would.
				if (isCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			
			// A service with no list, or an empty one, takes this screen's list with auto-start
			// off. If the service already holds the same list, this screen adopts the service's
			// instance so both share one current index and player state, and the adapter is
			// pointed at it.
			if (playlist != null && audioService != null) {
				Playlist plist = audioService.getPlaylist();
				if (plist == null || plist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(plist)) {
					playlist = plist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(plist);
				}
				// A requested track starts only if the service is stopped, or paused on a
				// different list; a service that is playing, or paused on this list, keeps going.
				// The request is dropped either way, so it runs at most once.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIndicators();
		}
		
		
		// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
		public final void onServiceDisconnected(ComponentName compName) {
			serviceBound = false;
		}
		
		
		
	};
	/**
	 * Connection to AudioCacheService; cacheService stays null until it connects, and the menu
	 * actions fall back to service intents while it is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		
		
		public final void onServiceConnected(ComponentName compName, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first and this screen's own cache file is
			// preloaded after it, in that order.
			cacheService.selectCache("audio_cache.dat");
			cacheService.preload("Audio629641_cache.dat");
		}
		
		
		public final void onServiceDisconnected(ComponentName compName) {
			// cacheBinding is dropped along with the flag so a new binding can be made later.
			cacheBound = false;
			cacheBinding = null;
		}
		
		
		
	};
	
	
	protected void setContentView() {
		
		setContentView(R.layout.audio_main);
	}
	
	
	
	protected String getActivityTypeForAnalytics() {
		
		return "Audio";
	}
	
	
	
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Audio629641_activity_title);
	}
	
	
	
	protected boolean isDetailActivity() {
		
		return false;
	}
	
	
	
	/**
	 * Names of the parent activity classes, read from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	
	@Override
	protected boolean isParentReachable() {
		
		// Asks the shared checker whether the parent screen can be reached, with the key
		// "material".
		return parentChecker.isReachable(this, "material");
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
	 * Builds the screen in a fixed order: inflate the player controls, hook up the buttons and the
	 * list, restore saved state, read the auto-play extra, then start or build the playlist, and
	 * finally set up volume keys, the ad banner, the rotation and the tint colors. Restoring state
	 * before the playlist step matters, because the saved info-dialog flags choose the maximum age
	 * passed to loadPlaylist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629641_activity_title);
		// The player controls come from a stub; if inflation gives no view, the stub is hidden so
		// it takes no room.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null)
				viewStub.setVisibility(ViewStub.GONE);
		}
		// The two buttons are cached in fields because updatePlayButtons toggles their visibility
		// later.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recycler is assumed present in the layout; it is used without a null check here and in
		// later methods.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// Only the first resolution sets the accent color; a value already set is kept.
		if (themeColor == -1)
			themeColor = ColorHelper.getAccentColor(this);
		boolean startProgress = false;
		// These keys mirror onSaveInstanceState; a pending info item means the fetch was cut off,
		// and startProgress then forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				startProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again at once; the player bar refresh after the service
			// connects may replace it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track is to be auto-played: none was requested, or this is a recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// The fromNotification flag is read, but its value is not kept.
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// Skipped when the manager is already loading or expanding this playlist, so a recreated
		// screen does not send a second request and waits for that request's broadcast instead.
		if (!Audio629641_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629641_track_types, R.array.Audio629641_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// 86,400,000 ms is 24 hours; the age drops to 0 when the info dialog was open or
				// an info fetch was pending.
				long maxAgeMsecs = 86400000L;
				if (showingTrackInfo)
					maxAgeMsecs = 0L;
				if (startProgress)
					maxAgeMsecs = 0L;
				loadPlaylist(maxAgeMsecs);
			} else {
				// Arrays that cannot be expanded give a list built right here from the four
				// resource arrays, with the stored shuffle and repeat modes; the class name as id
				// matches the id that expandPlaylist sets.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio629641/playlist_1075329_794668_629641";
				expander = expander.fromResources(this, R.array.Audio629641_track_files, R.array.Audio629641_track_titles, R.array.Audio629641_track_descriptions, R.array.Audio629641_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a first creation the expandable flag is worked out again; on a recreation the
			// saved value from the bundle stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629641_track_types, R.array.Audio629641_track_files);
				needsRefresh = playlistExpandable;
			}
			// An expansion still running shows the refresh spinner, or marks it to start once the
			// menu exists.
			if (Audio629641_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}
	
	
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	
	/**
	 * The list position is saved on every pause so refreshAdapter can scroll back to it.
	 */
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	
	
	public void onResume() {
		super.onResume();
	}
	
	
	
	/**
	 * Each step is guarded, so a second onStart without an onStop in between neither binds twice
	 * nor registers a receiver twice; onStop undoes all of them.
	 */
	public void onStart() {
		super.onStart();
		sourceType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The service is bound rather than started here; BIND_AUTO_CREATE creates it if
			// needed, and playback is started later by startService calls.
			Intent intent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The service may not be connected yet, in which case this shows the no-track state until
		// onServiceConnected refreshes it.
		updatePlaybackUi();
	}
	
	
	
	/**
	 * On return to the screen, the manager's last status picks the step: EXPANDED expands again
	 * and SAVED reloads the file with a 24-hour maximum age; other states send nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio629641_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
	 * sync, unbinds, unregisters the three receivers and stops the blink. titleView and seekBar
	 * are cleared so later calls look them up again.
	 */
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio629641_PlaylistManager.isSavingOrExpanding(this))
				savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlink();
		// Only these two cached views are cleared; the other cached views are kept.
		titleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}
	
	
	
	/**
	 * Cancels a running info fetch and drops the service reference before the base class tears
	 * down.
	 */
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	
	
	/**
	 * Key names must match the reads in onCreate; the pending item is only written when set, and
	 * onCreate reads a missing key as null.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up; otherwise the last stored
		// infoScrollY is not written.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	
	/**
	 * Flags a configuration change; onPause clears the flag.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
    /**
     * Called with the toolbar colors; a background of -1 leaves the controls background unchanged,
     * and the text color, -1 or not, goes on to applyThemeColors.
     */
    protected void onToolbarSwatchReady(int backColor, int textColor) {
		
		if (backColor != -1) {
			
			toolbarColor = backColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			
			
			
		}
		applyThemeColors(textColor);
	}
	
	
	
	/**
	 * A text color of -1 takes the color from the toolbar theme; if no toolbar theme is set,
	 * activeColor keeps its previous value. The inactive color starts equal to the active one and
	 * is then derived from the toolbar theme. Play, pause, previous, next, title and both times
	 * get the active color; shuffle and repeat start with the inactive color until their mode
	 * icons update.
	 */
	private void applyThemeColors(int textColor) {
		
		int newTextColor = textColor;
		if (newTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarTheme = ThemeUtils.wrapTheme(this, toolbarThemeId);
				newTextColor = ThemeUtils.getTextColor(toolbarTheme);
				activeColor = newTextColor;
			}
		}
		else {
			activeColor = newTextColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarTheme = ThemeUtils.wrapTheme(this, toolbarThemeId);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, activeColor);
		}
		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null)
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null)
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(activeColor);
		ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
		if (prevButtonView != null)
			prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButtonView = (ImageView)findViewById(R.id.next);
		if (nextButtonView != null)
			nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButtonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButtonView != null)
			shuffleButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButtonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButtonView != null)
			repeatButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}
	
	
	
	/**
	 * Routes each player-bar button by view id; a null view is ignored.
	 */
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands this screen's list to the service and asks it to play the list's
					// current index, or 0 when there is no list; nothing happens until the service
					// is connected.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
					startService(intent);
					// These two calls return values that are not used.
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service holds this list, it moves to the previous track itself;
				// otherwise only this screen's list moves and the rows are redrawn; with no list
				// at all, an error toast shows.
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				// Same three cases as previous: the service advances its own list, or this list
				// advances with MANUAL as reason, or a toast shows.
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
					
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
					
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				
			}
		}
	}
	
	
	
	/**
	 * The share item is forced into the toolbar with its icon, or removed when showShareAction is
	 * false. The refresh item is kept only when needsRefresh is set, and a spinner asked for
	 * before the menu existed is started now that refreshItem is known.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshRunning)
				startRefreshIndicator();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	
	/**
	 * Marks the submenu entry that matches the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int id;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts as OFF, so the off entry is checked for any mode the switch does not
				// list.
				id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * result false passes the item on to the base class as well. The shuffle entries apply the
	 * mode and then still go to the base class; a repeat entry with no playlist does nothing here
	 * and goes to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				else {
					result = false;
					break;
				}
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				else {
					result = false;
					break;
				}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				else {
					result = false;
					break;
				}
			// Share text is picked in order: the service's now-playing text plus the URI of a
			// shareable item; failing that, this list's current item through buildNowPlayingText;
			// and, when the text is still empty, the listening_to string with the theme color's
			// name.
			case R.id.share:
				{
					String shareText = null;
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						shareText = "";
						// The no_track placeholder is not shared as a title.
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isShareable()) {
							if (shareText.length() > 0)
								shareText += " ";
							shareText += audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(currentItem);
					}
					if (shareText == null || shareText.length() == 0) {
						shareText = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
					}
					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra("android.intent.extra.TEXT", shareText);
					startActivity(shareIntent);
				}
				break;
			// The position is saved first, so the refreshed list can scroll back to it.
			case R.id.refresh:
				{
					saveListPosition();
					expandPlaylist();
					getEventKey();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				result = false;
				break;
		}
		return result ? result : super.onOptionsItemSelected(item);
	}
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MY_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(MY_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(MY_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(MY_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(MY_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	
	
	/**
	 * An item id of -1 carries no row, so the base class handles it.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		boolean result = true;
		switch (item.getGroupId()) {
			// Plays a track once it has been downloaded: the play intent names the index, list id
			// and manager prefix, and carries a PendingIntent for loading the playlist file. The
			// play intent is itself wrapped in a PendingIntent for the cache service to fire. Each
			// PendingIntent gets its own IdGenerator request code, so the system does not match it
			// with an earlier one. Live streams and items that are not cacheable are skipped.
			case MY_GROUP_CACHE_NOW:
			    
			    {
					if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							int reqCode = IdGenerator.next();
							Playlist plist = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
							if (plist != null)
								playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", plist.id);
							playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629641_PlaylistManager.getActionPrefix());
							if (itemTitle != null && itemTitle.isEmpty() == false)
								playIntent.putExtra("com.sylavia.songs.extra.TITLE", itemTitle);
							Intent loadIntent = Audio629641_PlaylistManager.createLoadIntent(this, "Audio629641_playlist.json");
							int loadCode = IdGenerator.next();
							PendingIntent plistIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
							playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT", plistIntent);
							PendingIntent downloadPendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
						    if (downloadPendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, downloadPendingIntent);
								}
								else {
									// Without a bound cache service, the download goes through a
									// DOWNLOAD intent with AUTOPLAY true and the same play
									// PendingIntent.
									Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", downloadPendingIntent);
									startService(downloadIntent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues a download with no auto-play, through the bound service or, without one,
			// through a DOWNLOAD intent with AUTOPLAY false.
			case MY_GROUP_CACHE_ADD:
				{
					if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(index);
			    		if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else {
								cacheService.enqueueDownload(audioItem.uri);
							}
			    		}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it this does nothing.
			case MY_GROUP_CACHE_REMOVE:
				{
					if (playlist != null && cacheService != null) {
			    		AudioItem audioItem = playlist.getItem(index);
			    		if (audioItem != null) {
			    			cacheService.cancelDownload(audioItem.uri);
			    		}
					}
				}
				break;
			// Deletes the cached copy, directly or through a DELETE intent when the service is not
			// bound.
			case MY_GROUP_CACHE_DELETE:
				{
					if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
				}
				break;
			// Only records the item and opens progress dialog 3; the fetch itself starts in
			// onPrepareDialog.
			case MY_GROUP_INFO:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			case MY_GROUP_PLAY:
			case MY_GROUP_STREAM_PLAY:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this list and the row is its current
			// track; auto-start is turned off before the intent goes out.
			case MY_GROUP_PAUSE:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MY_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track, the service seeks to 0; for the current track or any other
			// row, the cached size is set to 0 when the cache service is bound. The rows are
			// redrawn only when something changed.
			case MY_GROUP_RESET:
				{
					boolean updateRecycler = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemSize(playlist.getUri(index), 0);
							updateRecycler = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
							updateRecycler = true;
						}
						if (updateRecycler) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// On devices that need it, write-settings access comes first, then storage access;
			// checkStoragePermission sets the sound at once when both are already granted.
			case MY_GROUP_RINGTONE:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_SET_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
					}
				}
				break;
			case MY_GROUP_NOTIFICATION:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case MY_GROUP_ALARM:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						checkStoragePermission(PERMISSION_SET_ALARM_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, index);
					}
				}
				break;
			// Shares one row's text; a missing list or item gives an error toast instead of a
			// share.
			case MY_GROUP_SHARE:
				if (showShareMenu) {
					String shareText = null;
					String errorMessage = null;
					if (playlist != null) {
				    	AudioItem audioItem = playlist.getItem(index);
					    if (audioItem != null) {
					    	shareText = buildNowPlayingText(audioItem);
							if (shareText == null || shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ColorHelper.getColorName(this, themeColor));
							}
						}
					    else
					    	errorMessage = getString(R.string.error_could_not_get_selected_item);
					}
					else
						errorMessage = getString(R.string.error_no_playlist);
					if (shareText != null) {
						Intent shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");					
						shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						startActivity(shareIntent);
					}
					else if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}
	
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	
	
	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;
		
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	
	
	/**
	 * Runs on return from the write-settings screen: if access was granted, the pending action
	 * goes on to the storage check; otherwise it is dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_SYSTEM_SETTINGS_WRITE) {
			if (canWriteSettings()) {
				
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * A grant sets the sound for pendingTrackIndex; the pending values are cleared afterwards in
	 * every case, including other request codes.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { showingTrackInfo = false; } })
					.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } })
					.create();
				break;
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog(3) builds a fresh one; with no task running, the cancel
					// does nothing more.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									pendingInfoItem = null;
									removeDialog(3);
								}
							}
							
						});
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	
	
	/**
	 * Fills dialog 2 from the trackInfo fields each time it is shown, and starts the fetch for
	 * dialog 3.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each field's heading, separator line and text are shown together when the value is
			// non-empty and hidden together otherwise; a missing title shows track_has_no_title.
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// before that the view has no height to scroll within.
						final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() { public void run() {
									scroll.scrollTo(0, infoScrollY);
								}
								});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Live streams get server metadata unless their URI equals lastHtml, in which case
			// empty metadata is shown at once. Other tracks get tag info read from an asset or
			// from the remote file.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				
				if (item.source.isLiveStream()) {
				
					if (isNewHtml(item.uri)) {
						pendingInfoItem = item;
						MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
						
							
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
							
							// Only a page that does not parse (-1) or an HTTP error (-3) is kept
							// in lastHtml, so that stream is not fetched again.
							public void onError(String html, int code) {
								if (code == -3 || code == -1)
									lastHtml = html;
							}
							
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						infoTask = fetchTask;
						// The task is stored in infoTask so cancelling the progress dialog or
						// destroying the screen can stop it.
						fetchTask.execute(new String[]{ item.uri });
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						
						
						
						public void onTrackInfo(TrackDetails info) {
							// A track with no tags gives null: the dialog then shows none.
							if (info == null)
								info = new TrackDetails(null, null, null, null);
							trackInfoTitle = info.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = "";
							trackInfoShoutcast = "";
							// The tag tasks read no description.
							trackInfoDescription = null;
							infoTask = null;
							pendingInfoItem = null;
							// The dialog swap is posted to handler, which was made together with
							// the activity, so it runs on the activity's thread.
							if (handler != null) {
								handler.post(new Runnable() { public void run() {
										removeDialog(3);
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
									});
							}
						}
						
						
						
					};
					// Asset names are prefixed with the playlist folder when there is one: folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{ afd });
						}
						catch (IOException exc) {
							exc.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
				            if (handler != null) {
								handler.post(new Runnable() { public void run() {
										removeDialog(3);
									}
									});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{ item.uri });
					}
				}
				
				
				
			}
			else {
				// With no pending item, for example after a recreation that lost it, the progress
				// dialog is simply removed.
				if (handler != null) {
					handler.post(new Runnable() { public void run() {
							removeDialog(3);
						}
						});
				}
			}
		}
	}
	
	
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		
	}
	
	
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position uses
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
	}
	
	
	
	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMsecs; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.sylavia.songs.Audio629641.PlaylistManager.action.LOAD", null, this, Audio629641_PlaylistManager.class);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629641_playlist.json");
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		
		startService(intent);
	}
	
	
	
	/**
	 * The adapter is made once and afterwards only given the new list, then the saved scroll
	 * position is restored. A pending auto-play is handled here too, because the list can arrive
	 * after the service has connected.
	 */
	private void refreshAdapter() {
		if (recycler == null)
			return;
		
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629641));
		}
		else {
			
			
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A pending auto-play starts only if the service is stopped, or is paused on a
			// different list. The request is cleared either way, so it is never replayed on a
			// later refresh.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				
				
				
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	
	
	/**
	 * Gives "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	
	
	/**
	 * Before the menu exists there is no item to expand, so the request is only remembered and
	 * onCreateOptionsMenu acts on it.
	 */
	private void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshRunning = false;
		}
		else
			refreshRunning = true;
	}
	
	
	
	/**
	 * Clears the remembered request even when there is no item to collapse.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshRunning = false;
	}
	
	
	
	/**
	 * The manager gets a skeleton list (path, modes and id, with no tracks) through its static
	 * slot, then an EXPAND intent naming the four resource arrays and the file to save to
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.sylavia.songs.Audio629641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629641_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio629641/playlist_1075329_794668_629641";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		
		Playlist expandedListInfo = expander.build();
		Audio629641_PlaylistManager.setLoadedPlaylist(expandedListInfo);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629641_track_files);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629641_track_titles);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629641_track_descriptions);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629641_track_types);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629641_playlist.json");
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshIndicator();
	}
	
	
	
	/**
	 * From API 23 writing system settings needs a separate grant; below that it is granted at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= 23) {
		    if (Settings.System.canWrite(this))
		        return true;
		    else
				return false;
	    }
	    return true;
	}
	
	
	
	/**
	 * Without a TelephonyManager, true is returned; otherwise a phone type of NONE means no phone
	 * radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}
	
	
	
	/**
	 * Records the action first, because the grant may arrive later in onRequestPermissionsResult.
	 * Without storage access, either a rationale dialog or the system request is shown and the
	 * method returns; with access, the sound is set now and the pending values are cleared.
	 */
	private void checkStoragePermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener picker = new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which) {
		                    switch (which) {
		                    case DialogInterface.BUTTON_POSITIVE:
								
								// Uses the field, not the parameter, so a cancel that cleared it
								// in the meantime sends -1.
								ActivityCompat.requestPermissions(Audio629641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
		                        break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
		                    }
		                }
		            };
			    final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
			        {
			            public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
			            }
			        };
		    	showConfirmDialog(getString(R.string.file_save_permission_request), picker, cancel);
				return;
			}
			else {
				
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}
		switch (requestCode)
		{
			case PERMISSION_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	
	
	/**
	 * Shows a confirm dialog and, on OK, opens the system screen for this package's write-settings
	 * access; the outcome arrives in onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final DialogInterface.OnClickListener picker = new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which) {
	                case DialogInterface.BUTTON_POSITIVE:
	        			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	        			intent.setData(Uri.parse("package:com.sylavia.songs"));
						startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTINGS_WRITE);
	                    break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
	                }
	            }
	        };
		final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
	        {
	            public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
	            }
	        };
		showConfirmDialog(getString(R.string.write_settings_permission_request), picker, cancel);
	}
	
	
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; a back-press
	 * cancel goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener picker, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, picker)
			.setNegativeButton(android.R.string.cancel, picker)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	
	
	/**
	 * Builds "title (album, artist, year)" from whichever extras are present, appends the URL
	 * for online items, and wraps the result in the listening_to string. For example, title "Song"
	 * with only artist "Ann" gives "Song (Ann)". With no title, the URL alone is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean gotAlbum = false;
				boolean gotArtist = false;
				boolean gotYear = false;
				String album = audioItem.album;
				if (album != null && album.length() > 0)
					gotAlbum = true;
				String artist = audioItem.artist;
				if (artist != null && artist.length() > 0)
					gotArtist = true;
				String year = audioItem.year;
				if (year != null && year.length() > 0)
					gotYear = true;
				// Extras go in the order album, artist, year, separated by ", ": all three give
				// "Song (Alb, Ann, 1999)", and album with year gives "Song (Alb, 1999)".
				if (gotAlbum || gotArtist || gotYear) {
					title += " (";
					if (gotAlbum) {
						title += album;
						if (gotArtist) {
							title += ", " + artist;
						}
						if (gotYear)
							title += ", " + year;
					}
					else if (gotArtist) {
						title += artist;
						if (gotYear)
							title += ", " + year;
					}
					else if (gotYear)
						title += year;
					title += ")";
				}
				nowPlaying = title;
				// The URI is added after a space only for items that report themselves shareable.
				if (audioItem.isShareable()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					nowPlaying = audioItem.uri;
			}
		}
		// The result is always passed through listening_to, even when the text built is empty.
		return getString(R.string.listening_to, nowPlaying);
	}
	
	
	
	/**
	 * statusText is stored even when the view cannot be found, so the title still survives a
	 * recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	
	
	
	/**
	 * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the plain icon, which ends up in the active color; the tint is applied
	 * after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int icon;
			int color;
			switch (repeatMode)
			{
				case OFF:
				
					icon = R.drawable.ic_repeat_black_24dp;
					repeatButton.setImageDrawable(getResources().getDrawable(icon));
					color = inactiveColor;
					break;
				case ONE_TRACK:
				
					icon = R.drawable.ic_repeat_one_black_24dp;
					repeatButton.setImageDrawable(getResources().getDrawable(icon));
					color = activeColor;
					break;
				case ALL_TRACKS:
				
					icon = R.drawable.ic_repeat_black_24dp;
					repeatButton.setImageDrawable(getResources().getDrawable(icon));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					color = activeColor;
					break;
				default:
					icon = R.drawable.ic_repeat_black_24dp;
					repeatButton.setImageDrawable(getResources().getDrawable(icon));
					color = inactiveColor;
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	
	/**
	 * A null URI counts as not new; any other value is new when it differs from lastHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		if (html != null) {
			if (!html.equals(lastHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}
	
	
	
	/**
	 * With metadata present that is not the empty instance, the title gains the song title after a
	 * blank line, so "Radio" with song "Tune" becomes "Radio", two line separators, "Tune". The
	 * server block lists online or offline status (status 0 is offline), listeners, peak, maximum
	 * and bitrate, one per line. Artist, album and year are set empty, so their rows hide, and the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	
	
	/**
	 * Clears the pending state at once, then posts the dialog change: drop the progress dialog,
	 * fill the fields, reset the scroll and open dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() { public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
				});
		}
	}
	
	
	
	/**
	 * SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current drawable
	 * and tints it with the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int icon;
			int color;
			
			
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					
					icon = R.drawable.ic_shuffle_black_24dp;
					shuffleButton.setImageDrawable(getResources().getDrawable(icon));
					color = inactiveColor;
					break;
				case SHUFFLE:
				
					color = activeColor;
					break;
				default:
					icon = R.drawable.ic_shuffle_black_24dp;
					shuffleButton.setImageDrawable(getResources().getDrawable(icon));
					color = inactiveColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	
	
	/**
	 * The stored preference comes first; loadRepeatMode gives null only when getPrefs gives null,
	 * and only then are the playlist's mode, the service's mode and finally OFF tried, in that
	 * order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else {
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	
	
	/**
	 * Same order as for repeat: stored preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else {
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	
	
	/**
	 * Sets the mode on this list and reshuffles it when turning shuffle on. The service's list
	 * gets the same mode, but is reshuffled only when there is no local list or it does not hold
	 * the same tracks, then the icon updates and the mode is stored. commit writes the preference
	 * before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	
	
	/**
	 * The new mode goes to the service, the local list, the icon and the preference file, and a
	 * non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	
	
	/**
	 * A missing preference reads as OFF; Enum.valueOf throws IllegalArgumentException if the
	 * stored text names no mode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
    	SharedPreferences settings = getPrefs();
    	Playlist.RepeatMode repeatMode = null;
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}
	
	
	
	/**
	 * A missing preference reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
    	SharedPreferences settings = getPrefs();
    	Playlist.ShuffleMode shuffleMode = null;
		if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}
	
	
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	
	/**
	 * With nothing saved, the list scrolls to position 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	
	
	/**
	 * Stores the first fully visible row, with NO_POSITION (nothing fully visible) stored as 0,
	 * and, when there is a list, its player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
				firstIndex = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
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
	 * The item is read from the adapter, so trackIndex must be valid for the adapter's list;
	 * without an item or a connected service, only the list's current index changes. The cached
	 * title view is cleared so the next title update looks it up again. If the service is not
	 * bound, the same intent is used to bind it, and onServiceConnected refreshes the bar.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
				
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	
	
	/**
	 * True only when both exist and the service holds this same list; most UI updates and
	 * broadcasts act only then.
	 */
	private boolean isCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist()))
				return true;
		}
		return false;
	}
	
	
	
	/**
	 * Re-reads both modes through the preference-first getters, so the icons follow the stored
	 * values.
	 */
	private void updateModeIndicators() {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIcon(repeatMode);
	}
	
	
	
	// Hands a freshly loaded playlist to the player service, keeping the track and state it is already on.
	private void syncServicePlaylist(Playlist loaded) {
		// If the service's list matches this screen's list, only the player state is copied over.
		// Otherwise the loaded list is taken only if the service's list isSameAs it, and its
		// current index is set to the service's track: the service list's own index when it still
		// points at the service's current item, else a search of the loaded list by item and then
		// by URI. An index not found is not applied. A service with no list simply receives the
		// loaded one.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.verify();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(loaded))
						return;
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1)
								index = loaded.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				loaded.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}
	
	
	
	/**
	 * Puts the bar at 0 and the current time at 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	
	
	/**
	 * Polls the service position once a second and reschedules itself only while playing, so
	 * pausing or stopping ends the loop; it also ends once seekBar is cleared by onStop. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar == null)
					return;
				int position;
				position = audioService.getPosition();
				String time = null;
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(position);
					time = "0:00";
				}
				setCurrentTime(time);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
		};
	
	
	
	/**
	 * The seek bar is looked up again on each call. While the service holds this list, the bar is
	 * enabled with the track's duration as maximum, the title is filled only when it is unset or
	 * still no_track, the times are set and polling starts if the track is playing. Otherwise the
	 * bar is disabled, the times read 0:00, the title shows no_track and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			
			
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String time = null;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					time = null;
					if (duration != -1)
						time = TimeFormatter.format(duration);
					else
						time = "0:00";
					setTotalTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
					{
						public void onStartTrackingTouch(SeekBar seekBar) {}
						public void onStopTrackingTouch(SeekBar seekBar) {}
						// Only drags by the user seek, and only while this list is the service's;
						// the time label follows the thumb in both cases.
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	
	/**
	 * Exactly one of play and pause shows; pause shows only when playing is true and the service
	 * holds this list.
	 */
	private void updatePlayButtons(boolean playing) {
		
		playing = playing && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(ImageButton.GONE);
			else
				playButton.setVisibility(ImageButton.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(ImageButton.VISIBLE);
			else
				pauseButton.setVisibility(ImageButton.GONE);
		}
	}
	
	
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	
	
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	
	
	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}
	
	
	
	/**
	 * True only in the MEDIA_MOUNTED state; read-only media counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            
			return true;
        }
        return false;
	}
	
	
	
	/**
	 * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
	 * the time visible.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	/**
	 * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and for the
	 * ringtone type a phone radio; each failure shows its own toast. On success SetRingtoneService
	 * gets the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.source.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Request code for the write-settings screen; the three codes below are both permission
	 * request codes and pendingRequestCode values.
	 */
	private static final int PERMISSION_REQUEST_SYSTEM_SETTINGS_WRITE = 50;
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;
	
	/**
	 * Group ids for the row context menu; onContextItemSelected picks the action by group, while
	 * the item id holds the row index.
	 */
	private static final int MY_GROUP_INFO = 6;
	private static final int MY_GROUP_RINGTONE = 1;
	private static final int MY_GROUP_NOTIFICATION = 2;
	private static final int MY_GROUP_ALARM = 3;
	private static final int MY_GROUP_SHARE = 4;
	private static final int MY_GROUP_PLAY = 14;
	private static final int MY_GROUP_STREAM_PLAY = 15;
	private static final int MY_GROUP_CACHE_NOW = 11;
	private static final int MY_GROUP_CACHE_ADD = 12;
	private static final int MY_GROUP_CACHE_REMOVE = 13;
	private static final int MY_GROUP_CACHE_DELETE = 19;
	private static final int MY_GROUP_PAUSE = 16;
	private static final int MY_GROUP_STOP = 17;
	private static final int MY_GROUP_RESET = 18;
	
	
	
	/**
	 * Reconciles the cache records of the playlist's items with the files on disk and with the
	 * player's state, off the main thread, and redraws the list if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audio629641 activity;
		
		
        
        protected void onCancelled() { }

		
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
            // Both the playlist and the cache service are needed; otherwise nothing is touched and
            // false is returned.
            if (activity.playlist == null || activity.cacheService == null) {
            	if (activity.playlist != null) {
		            AudioCacheService cacheService = activity.cacheService;
            	}
            }
            else {
	            boolean needToKeepForever = CacheSettings.isCacheEnabled();
	            boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean currentItemInUse = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in, so no row
					// counts as in use.
					AudioItem currentItem = currentItemInUse ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
		            for (int i = 0; i < listSize && !isCancelled(); ++i) {
		            	AudioItem audioItem = activity.playlist.getItem(i);
		            	if (audioItem != null) {
		            		String url = audioItem.uri;
		            		boolean thisItemInUse = audioItem.isSameAs(currentItem);
		            		boolean fileExists;
		            		CacheItem.CacheState state;
							if (activity.cacheService.containsItem(url)) {
		            			CacheItem item = activity.cacheService.getItem(url);
		            			// A pinned item is unpinned when keeping is disabled or its file
		            			// is missing, for example after the file was deleted outside the
		            			// cache.
		            			if (item.pinned) {
									fileExists = false;
		            				if (needToKeepForever && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
		            					File f = new File(activity.cacheService.getItemPath(item.fileName));
										if (f.exists())
											fileExists = true;
									}
									if (!fileExists) {
		            					activity.cacheService.setItemFlag(url, false);
		            					changed = true;
		            				}
		            			}
		            			else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (needToKeepForever && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
		            					File f = new File(activity.cacheService.getItemPath(item.fileName));
										if (f.exists())
											fileExists = true;
									}
		            				if (fileExists)
				            			activity.cacheService.setItemFlag(url, true);
		            				else
				            			activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
		            				changed = true;
		            			}
		            			state = item.state;
		            			// Queued items are handed to the downloader when auto-download is
		            			// on, except live streams and items that are not cacheable.
		            			if (autoDownload && state == CacheItem.CacheState.QUEUED) {
		            				if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
		            					activity.cacheService.enqueueDownload(audioItem.uri);
		            			}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentItemInUse || !thisItemInUse)) {
		            				activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
		            				changed = true;
		            			}
		            		}
		        			// The current item's state follows the service: STREAMING or PLAYING
		        			// while playing, PAUSED while paused, and unchanged in any other
		        			// state.
		        			if (currentItemInUse) {
		        				if (thisItemInUse) {
			            			if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming())
											state = CacheItem.CacheState.STREAMING;
										else
											state = CacheItem.CacheState.PLAYING;
			            			}
		        					else {
										if (activity.audioService.isPaused())
											state = CacheItem.CacheState.PAUSED;
										else
											continue;
									}
		            				activity.cacheService.setItemState(url, state);
		            				changed = true;
		        				}
		        			}
		            	}
		            }
				}
				else {
					// With no service, only the pinned and downloaded file checks run.
					int listSize = activity.playlist.size();
		            for (int i = 0; i < listSize && !isCancelled(); ++i) {
		            	AudioItem audioItem = activity.playlist.getItem(i);
		            	if (audioItem != null) {
		            		String url = audioItem.uri;
		            		boolean fileExists;
							if (activity.cacheService.containsItem(url)) {
		            			CacheItem item = activity.cacheService.getItem(url);
		            			if (item.pinned) {
									fileExists = false;
		            				if (needToKeepForever && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
		            					File f = new File(activity.cacheService.getItemPath(item.fileName));
										if (f.exists())
											fileExists = true;
									}
									if (!fileExists) {
		            					activity.cacheService.setItemFlag(url, false);
		            					changed = true;
		            				}
		            			}
		            			else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (needToKeepForever && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
		            					File f = new File(activity.cacheService.getItemPath(item.fileName));
										if (f.exists())
											fileExists = true;
									}
		            				if (fileExists)
				            			activity.cacheService.setItemFlag(url, true);
		            				else
				            			activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
		            				changed = true;
		            			}
		            		}
		            	}
		            }
				}
            }
			return Boolean.valueOf(changed);
		}
		
		
		
        /**
         * A cancelled task does not touch the list; otherwise rows are redrawn only when a record
         * changed.
         */
        protected void onPostExecute(Boolean changed) {
        	if (isCancelled())
        		return;
        	if (changed.booleanValue() && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
        	}
        }
        
        
    }
	
	
	
	/**
	 * Turns player broadcasts into player-bar updates; all of them are ignored unless the service
	 * holds this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylist())
				return;
			if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.sylavia.songs.extra.STATE");
				intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlink();
						// A stopped player blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing shows the new title and the pause button, and resets progress
					// before the duration is known.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlink();
						break;
					// Paused starts the blinking time; every other state stops it.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
				}
				
				// Rows are redrawn after any state change so they show the new state of the track.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored until the seek bar has been looked up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; while stopped, a title that is already something
				// other than no_track is blanked instead of replaced.
				String nowPlayingText = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
				// Errors replace the title; a broadcast without a message changes nothing.
				String message = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
		
		
		
	}
	
	
	
	/**
	 * Registered in onStart for the ringtone service's results; both actions are received and lead
	 * to no change on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
				
			}
			else if ("com.sylavia.songs.SetRingtoneService.ERROR".equals(action)) {
				
				
			}
		}
		
				
	}
	
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
				
	}
	
	
	
	/**
	 * Applies the manager's results: a loaded or expanded list replaces this screen's list, keeps
	 * the stored shuffle and repeat modes, is synced to the service, refreshes the rows and icons,
	 * and is reattached to the service if the old list was in use.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced: true when the service has no list or
				// holds the same list as the old one, and false when there is no service.
				boolean playlistInUse = false;
				if (audioService != null) {
					playlistInUse = true;
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
						playlistInUse = false;
				}
				
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager passes the list through a static slot rather than in the broadcast.
				Playlist pl = Audio629641_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					
					// A loaded list is saved back at once.
					savePlaylistFile();
					
					
					
					
					
					if (playlistInUse) {
						
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				
				// With no usable saved file, the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean playlistInUse = false;
				if (audioService != null) {
					playlistInUse = true;
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
						playlistInUse = false;
				}
				
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist pl = Audio629641_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					
					
					
					
					
					
					
					
					// No save is sent after an expansion; the expand request already carried
					// SAVE_AFTER_EXPANDING.
					if (playlistInUse) {
						
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
				}
				// The spinner stops even if no list came back.
				stopRefreshIndicator();
			}
			else if ("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.sylavia.songs.Audio629641.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Only the ERROR_EXPANDING status acts, by stopping the spinner; other statuses
				// are ignored.
				String statusString = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							
							stopRefreshIndicator();
							break;
					}
				}
				
				
				
			}
		}
		
				
	}
	
	
	
	/**
	 * The list goes into the manager's static slot before the SAVE intent is sent, since the
	 * manager reads it from there and not from the intent.
	 */
	private void savePlaylistFile()
	{
		Intent saveIntent = null;
		saveIntent = new Intent("com.sylavia.songs.Audio629641.PlaylistManager.action.SAVE", null, this, Audio629641_PlaylistManager.class);
		saveIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629641_playlist.json");
		Audio629641_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	
	
	
}
