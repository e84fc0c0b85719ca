/*
 * Shows one fixed set of audio tracks as a list with a player bar, and drives a bound AudioService
 * that plays them. The playlist is either built straight from resource arrays in onCreate or, when
 * expandable, loaded, expanded and saved by Audio629644_PlaylistManager through startService calls
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop undoes both, so service and broadcast updates
 * only reach the screen between those two calls. The playlist field, the audioService reference,
 * and the shuffle and repeat modes kept in SharedPreferences are the state every path shares. The
 * context menu can set a track as ringtone, notification or alarm sound after permission steps,
 * share it, manage its cached download, or fetch its tags or stream metadata for a dialog.
 */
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

public class Audio629644 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * File name the playlist manager loads from and saves to for this activity; loadPlaylist,
	 * expandPlaylist, savePlaylist and the download-then-play load intent all pass it as the
	 * FILENAME extra.
	 */
	private static final String PLAYLIST_NAME = "Audio629644_playlist.json";
	/**
	 * Per-activity cache file that the cache service preloads after the shared cache file has been
	 * selected in cacheConnection.
	 */
	private static final String CACHE_NAME = "Audio629644_cache.dat";

	/**
	 * Used as the request code of the storage permission request, so onRequestPermissionsResult
	 * can tell which sound type to set; setSoundWithPermission maps each one to a RingtoneManager
	 * type.
	 */
	public static final int PERMISSION_RINGTONE = 1;
	public static final int PERMISSION_NOTIFICATION = 2;
	public static final int PERMISSION_ALARM = 3;

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills the
	 * dialog by switching on them.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean analyticsEnabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour taken from the toolbar swatch and also painted onto the music controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setStatusText, kept even when the view is missing; refreshPlaybackUi and
	 * the receivers compare it with the no_track string before replacing it, and it is saved in
	 * the instance state.
	 */
	private String statusText;
	/**
	 * Filled in onServiceConnected and cleared in onDestroy; it is null until the binding
	 * completes, so nearly every playback action checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track info dialog, inflated once in onCreateDialog and read again by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description; saved in onSaveInstanceState and restored
	 * through a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are what the track info dialog shows; setTrackInfo or the tag callback fills
	 * them before showDialog(DIALOG_TRACKINFO), and all of them are saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set before DIALOG_PROGRESS is shown, read by
	 * onPrepareDialog to start the fetch, and saved as a Parcelable so a recreated activity
	 * resumes the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Page text stored by the metadata task's error callback; isNewBadHtml compares a stream uri
	 * against it to skip a new fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays describe an expandable playlist; it picks the manager
	 * load, expand and save path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready;
	 * onServiceConnected and updatePlaylistAdapter consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item from the options menu; null before the menu exists or when the refresh
	 * entry was removed, in which case showRefreshProgress records startRefreshWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Asks onCreateOptionsMenu to start the refresh spinner once the menu item exists; saved
	 * across recreation.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be showing; onPrepareDialog fills the dialog only
	 * when it is set, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist; onServiceConnected may swap in the service's equal instance,
	 * and PlaylistManagerReceiver replaces it with the manager's loaded or expanded one.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheBinding;

	/**
	 * These views are looked up lazily with findViewById and stay null until the first lookup;
	 * onStop clears seekBar and titleView so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet. onCreate then asks ColorHelper for the id.
	 */
	int sourceId = -1;
	/**
	 * Sound type and list row waiting on a permission or settings grant; -1 in both means nothing
	 * is pending, and every outcome of a request clears them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingPosition = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown toast.
	 */
	private Toast toast = null;

	/**
	 * Tints for active and inactive controls; applyControlColors overwrites both from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop;
	 * bindRequested marks that bindService was called, so onStart does not bind twice and onStop
	 * unbinds even before the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches read by onCreateContextMenu and onContextItemSelected to offer and act on each
	 * context action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility that titleBlinker applies on its next tick; flipped on every tick.
	 */
	private boolean titleVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row from the AutoPlayTrack extra of a fresh launch, -1 when there is none; it waits until
	 * both the playlist and the service exist, then is reset to -1 after one use.
	 */
	private int autoPlayIndex = -1;

	/**
	 * On connect, either adopt the service's playlist when it is the same as ours, or hand ours
	 * over when the service has none. Every hand-over resets startIndex to 0 and turns off
	 * auto-start so nothing starts on its own.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs each time the binding completes: refresh the player bar, reconcile playlists with
		// the service, run any pending auto-play, then re-tint the mode icons.
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder binder)
		{
			// The binder carries a reference to the service; audioService can still be null after
			// this, which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Refreshed before the playlist work so the seek bar, times and buttons show the
			// service's state straight away.
			refreshPlaybackUi();

			// A service paused on this playlist makes the current time blink, as a Paused
			// broadcast would.
			if ((audioService != null) && isPlaylistInService() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
				startTitleBlink();
			}

			if ((playlist != null) && (audioService != null)) {

				//get current service playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					//adopt the service playlist if it matches ours
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance makes both sides share one object, so
						// the current index and player state seen here are the service's own.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist or an empty one, so it gets ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// The requested track plays only when the service is stopped, or paused on a
				// different playlist, since && binds tighter than ||; a service paused on this
				// same playlist, or playing, is left alone.
				if (autoPlayIndex >= 0) {
					boolean inService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !inService) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// With no specific track requested, a pending auto-play starts at track 0.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			//update buttons
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn)
		{
			// The audioService reference is kept; only the flag changes, and onStart binds again
			// after onStop clears bindRequested.
			serviceBound = false;
		}
	};

	/**
	 * The cache service gets the shared cache file before the per-activity one. Both are needed
	 * before it can answer containsItem/getItem for this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// Connected flag; cleared in onServiceDisconnected.
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.preload(CACHE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, making it blink while
	 * paused; stopTitleBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service for its position once a second while it plays and reposts itself; it stops
	 * on its own once isPlaying is false, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService == null) || (seekBar == null)) {
				return;
			}

			int position = audioService.getPosition();
			// A position of -1 means the service has none; the bar gets -1 and the text reads
			// 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(formatTime(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the share sentence for one item, always wrapped in R.string.listening_to. Example:
	 * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable item
	 * appends " " plus its uri. With no title the uri alone is used, and with neither the inner
	 * text is empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Details join with ", " in artist, album, year order and skip empty parts;
				// example: artist "A" and album "B" give "Song (A, B)".
				if (hasArtist || hasAlbum || hasYear) {
					//append the available details as a comma separated list
					StringBuilder details = new StringBuilder();
					if (hasArtist) {
						details.append(artist);
					}
					if (hasAlbum) {
						if (details.length() > 0) {
							details.append(", ");
						}
						details.append(album);
					}
					if (hasYear) {
						if (details.length() > 0) {
							details.append(", ");
						}
						details.append(year);
					}
					title = title + " (" + details + ")";
				}
				// The title is never empty here, because the branch requires a non-empty title, so
				// a shareable item always gets a separating space before the uri.
				text = item.isShareable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else {
				// An untitled item falls back to its uri.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the type and row as pending, then either acts at once when WRITE_EXTERNAL_STORAGE is
	 * already granted or asks for it; the request code is the type, so onRequestPermissionsResult
	 * can finish the job with pendingPosition.
	 */
	private void setSoundWithPermission(int type, int position)
	{
		pendingRingtoneType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request happens only after the
			// user presses OK in a confirm dialog that explains it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio629644.this,
											new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingRingtoneType);
									break;
								// Cancel, or any other button, drops the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingPosition = -1;
							}
						});
				return;
			}
			// No rationale needed: ask at once, with the sound type as the request code.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}

		// Example: PERMISSION_ALARM (3) maps to RingtoneManager.TYPE_ALARM; an unknown type sets
		// nothing.
		switch (type) {
			case PERMISSION_RINGTONE:
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after the immediate path, so a later permission result finds nothing pending.
		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.sylavia.songs.Audio629644.PlaylistManager.action.LOAD", null, this, Audio629644_PlaylistManager.class);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for an item from stream metadata. The check against
	 * TrackMetadata.empty() compares references, so only null or that shared instance takes the
	 * plain branch. Example: song title "X" gives the item title, two line separators, then "X".
	 * Artist, album and year are blanked on both branches.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String br = System.getProperty("line.separator");

			//build title
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + br + br + metadata.getSongTitle() : item.title;

			//build status
			shoutcast = new StringBuilder()
					.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(br)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(br)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(br)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(br)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler created with the
	 * activity, so the dialog calls run on that handler's thread whatever thread the caller used.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
	 * tints it inactive; any other value resets and tints inactive, then returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local and the service playlist, shuffling when it is turned on, then
	 * updates the icon, stores the mode under PLAYLIST_MODE and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service copy is shuffled only when it does not hold the same tracks as the local
			// playlist, or when there is no local playlist.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, so getSavedShuffleMode reads the new value at
				// once.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; the
	 * SRC_IN filter applied at the end sets the final tint, active for either repeat mode and
	 * inactive for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores it under
	 * REPEAT_MODE and shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both OK and Cancel, so it must switch on which button was pressed;
	 * dismissing with back or outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play or pause. Pause shows only when playing and when the service holds
	 * this playlist, so a service playing another playlist leaves Play showing.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistInService();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with an empty name; otherwise asks the service for
	 * the file's path and checks that it exists on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for a non-null url that differs from the last stored bad page; a null url gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null) && !url.equals(lastBadHtml);
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Records the pending sound, then asks through a confirm dialog to open the system
	 * write-settings screen for this package; request code 50 brings the answer to
	 * onActivityResult, which resumes the sound or clears the pending values.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingRingtoneType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.sylavia.songs"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service. When the service's playlist is the same as newPlaylist but
	 * does not match the current local one, the current track carries over first; the service's
	 * player state is copied whenever it has a playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.verify();
			// A service playlist matching the local one skips the index carry-over but still
			// copies the player state.
			if (!servicePlaylist.matches(playlist)) {
				// The service holds an unrelated playlist, so nothing changes and it keeps playing
				// its own.
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				//carry the current track over to the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only when it points at the item actually playing;
				// otherwise the item is searched in newPlaylist, first as an object, then by uri.
				// Example: index 3 but the playing item sits at 5 gives 5.
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else {
						index = -1;
					}
				}
				// An invalid index such as -1 leaves newPlaylist's current index unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getPlayerState();
		}
		// Also reached when the service has no playlist, which hands newPlaylist over directly.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Empty or null messages show nothing; otherwise the shared toast gets the text and is shown
	 * again.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0)) {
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
	 * A color of -1 means take the text colour of the toolbar_theme attribute; with no such theme,
	 * activeColor keeps its value. Play, pause, prev, next, title and both times get the active
	 * colour, shuffle and repeat the inactive one until updateModeIcons re-tints them.
	 */
	private void applyControlColors(int color)
	{
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The inactive tint is derived from the active one through the toolbar theme; with no
			// theme it equals the active tint.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the row holds an item, the item
	 * is not a live stream and, for a ringtone, that the device has telephony, showing a toast for
	 * the first failure; then starts SetRingtoneService with the item, folder and type.
	 * getSoundTypeName throws for other types, so ringtoneType must be one of the three
	 * RingtoneManager types.
	 */
	private void setItemAsSound(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// A device without telephony can still take a notification or alarm sound.
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Looks the view up lazily and ignores the text when the layout has no time_total.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the local current index first, so the list shows the row even when the service is
	 * missing. Playback starts only when the adapter has an item at index and the service exists:
	 * the service gets this playlist and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next setStatusText to look the title view up again.
			titleView = null;
			// When not bound yet, binds with the same intent and returns; onServiceConnected then
			// refreshes the player bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	protected void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, for example 0.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	/**
	 * Stores the text before the view lookup, so onSaveInstanceState and later comparisons see it
	 * even without a title view.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Builds the playlist descriptor with the current modes and the class name as id, stores it as
	 * the manager's current playlist, then asks the manager to expand it from the track resource
	 * arrays and save the result; the answer is PLAYLIST_EXPANDED or ERROR, and the refresh
	 * spinner runs until one arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.sylavia.songs.Audio629644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629644_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio629644/playlist_1075329_794668_629644";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio629644_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629644_track_files);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629644_track_titles);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629644_track_descriptions);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629644_track_types);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, restores the saved
	 * scroll position, then runs any pending auto-play with the same rule as onServiceConnected.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629644));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Without a playlist or a service, autoPlayIndex and autoPlayPending are kept for
		// onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {
				boolean inService = playlist.isSameAs(audioService.getPlaylist());
				// Example: autoPlayIndex 2 with the service stopped plays track 2; the index is
				// reset to -1 even when the service was busy and nothing started.
				if (audioService.isStopped() || audioService.isPaused() && !inService) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				// Nothing requested, so return and leave autoPlayPending false.
				if (!autoPlayPending) {
					return;
				}
				boolean inService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !inService) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One private preferences file, not keyed by activity, holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. getSavedRepeatMode falls back to OFF for a missing key and is
	 * null only without a preferences object, so the playlist, then service, then OFF chain is
	 * used only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same rule as getRepeatMode, with SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads the row from this activity's own preferences file, 0 when none was saved, and scrolls
	 * the list there.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (none fully visible) saved as 0, plus the
	 * player state and current track index when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Looks up the seek bar if needed, then puts the bar and the current time back to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Most playback UI depends on this: when the service is playing another playlist, this screen
	 * shows no track and ignores service broadcasts.
	 */
	private boolean isPlaylistInService()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23, setting a system sound needs the write-settings grant; earlier versions need no
	 * check.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing manager is treated as a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		// PHONE_TYPE_NONE means the device has no phone radio.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the timer that makes the current time blink.
	 */
	protected void startTitleBlink()
	{
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view as a progress indicator when the menu item exists; otherwise
	 * records startRefreshWhenReady so onCreateOptionsMenu starts it once the menu is built.
	 */
	private void showRefreshProgress()
	{
		boolean waitForMenu;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waitForMenu = false;
		}
		else {
			waitForMenu = true;
		}
		startRefreshWhenReady = waitForMenu;
	}

	/**
	 * Collapses the indicator and drops any deferred start.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startRefreshWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call, and updates nothing without one. With the service
	 * on this playlist it enables the bar, sets duration and times, fills the status only if none
	 * is shown yet, starts the ticker while playing and attaches the seek listener; otherwise it
	 * resets everything to the no-track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if ((audioService != null) && isPlaylistInService()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// A status already shown, such as an error message, is kept unless it still reads
				// no_track.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
					setStatusText(audioService.getNowPlayingText());
				}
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
				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					// The ticker's first update comes after one second and then repeats while
					// playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// fromUser skips programmatic setProgress calls, so the ticker and position
					// broadcasts never send a seek back to the service.
					if (fromUser && (audioService != null)) {
						if (isPlaylistInService()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(formatTime(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setStatusText(getString(R.string.no_track));
		stopTitleBlink();
		// Rows are redrawn so none still looks active.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the playlist as the manager's current playlist before the SAVE request, which only
	 * names the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.sylavia.songs.Audio629644.PlaylistManager.action.SAVE", null, this, Audio629644_PlaylistManager.class);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio629644_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Re-tints both mode icons from the modes that getShuffleMode and getRepeatMode resolve.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Does nothing until the current-time view has been looked up; otherwise stops the timer and
	 * leaves the view visible, whatever the last tick did.
	 */
	private void stopTitleBlink()
	{
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id is the row, so onContextItemSelected
	 * reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The info entry
	 * appears only when the row holds an item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only with telephony, the same rule that setItemAsSound enforces.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio629644_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent counts as reachable only when the shared checker finds the "material" parent.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettings. The result code is
	 * ignored and the grant is checked again; if granted, the pending sound moves on to the
	 * storage step, otherwise the pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingPosition != -1)) {
					setSoundWithPermission(pendingRingtoneType, pendingPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop send intents to the service; prev and
	 * next act through the service only when it holds this playlist, and otherwise just move the
	 * local index.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this playlist to the service, taking playback over from any
				// other playlist it held.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Service on another playlist: only the local current index moves and the list
			// redraws; no playback starts.
			if (isPlaylistInService()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlaylistInService()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode()) {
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

	/**
	 * The item id is the list row set in onCreateContextMenu and the group id picks the action; an
	 * id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog then
		// starts the fetch.
		if (groupId == 6) {
			//track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingTrackInfoItem = selected;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId) {
			// Setting a sound needs the write-settings grant first, then the storage permission
			// that setSoundWithPermission checks.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_RINGTONE, itemId);
					}
					else {
						requestWriteSettings(PERMISSION_RINGTONE, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_NOTIFICATION, itemId);
					}
					else {
						requestWriteSettings(PERMISSION_NOTIFICATION, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_ALARM, itemId);
					}
					else {
						requestWriteSettings(PERMISSION_ALARM, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = buildShareText(selected);
							// An empty share text falls back to a listening_to sentence built from
							// the colour name of sourceId.
							String shareText = (text.length() == 0) ? getString(R.string.listening_to, ColorHelper.getColorName(this, sourceId)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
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
			// Download, then play. Each PendingIntent gets its own request code from
			// IdGenerator.next(), because PendingIntents with the same code and an equal intent
			// are matched as one, and their extras would be shared.
			case 11:
				//download and play when done
				if (playlist != null) {
					// Only cacheable items that are not live streams can be downloaded.
					AudioItem selected = playlist.getItem(itemId);
					if ((selected != null) && selected.isCacheable() && !selected.source.isLiveStream()) {
						int requestCode = IdGenerator.next();
						String title = selected.title;
						Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629644_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
						}
						Intent loadIntent = Audio629644_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
						// The load intent goes inside the play intent as its own PendingIntent,
						// with a second request code from IdGenerator.
						playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service downloads directly; without one, a DOWNLOAD
							// intent carries AUTOPLAY true and the pending play intent.
							if (cacheService != null) {
								cacheService.download(selected.uri, false, true, pendingPlay);
							}
							else {
								Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only; a bound cache service queues it, otherwise a DOWNLOAD intent with
			// AUTOPLAY false starts the cache service.
			case 12:
				//download
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if ((selected != null) && selected.isCacheable() && !selected.source.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							cacheService.enqueueDownload(selected.uri);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				//cancel download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			// Both ids simply play the row.
			case 14:
			case 15:
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				//pause
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				//stop
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				//rewind to the start
				if ((audioService != null) && (playlist != null)) {
					// The current track in the service seeks to 0 and its saved cache position is
					// reset; any other row only has its saved cache position reset, which needs a
					// bound cache service. The list redraws only when something was rewound.
					boolean rewound = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(itemId), 0);
						}
						rewound = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				//delete download
				if (playlist != null) {
					// Deletes the cached file through the bound service, or through a DELETE
					// intent to the cache service.
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteItem(selected.uri);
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
	 * Sets up the toolbar, music controls and list, restores saved state and any auto-play
	 * request, then gets the playlist. When the manager is idle, an expandable playlist is loaded
	 * from file and any other is built from resources at once; when the manager is busy, the
	 * result is awaited as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629644_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated layout keep the id its root declares.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = ColorHelper.getAccentColor(this);
		}

		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			// A fetch still running when the activity went away also counts as a request for track
			// info.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoRequested = true;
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
				setStatusText(statusText);
			}
			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play comes only from a fresh launch, so recreating the activity does not start
			// the track again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio629644_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629644_track_types, R.array.Audio629644_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age is 86400000 ms, one day, and drops to 0 when the track info dialog
				// was showing or requested.
				loadPlaylist((!showingTrackInfo && !trackInfoRequested) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio629644/playlist_1075329_794668_629644";
				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio629644_track_files, R.array.Audio629644_track_titles,
						R.array.Audio629644_track_descriptions, R.array.Audio629644_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				updatePlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only a fresh start computes the flag here; a recreated activity keeps its saved
				// value.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio629644_track_types, R.array.Audio629644_track_files);
			}
			if (Audio629644_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 picks the toolbar theme colour until onToolbarSwatchReady supplies one.
		applyControlColors(-1);
	}

	/**
	 * The framework creates each dialog once on its first showDialog and reuses it, calling
	 * onPrepareDialog on every show; removeDialog drops it, so the next show builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACKINFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item, but only
				// while a task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item always shows as an action with its icon. The refresh item stays only when
	 * refreshNeeded, and a spinner deferred by showRefreshProgress starts here now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running fetch and drops the service reference; unbinding already happens in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items and otherwise defers to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so updatePlaylistAdapter can
				// restore it once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				{
					String text = "";
					// The share text prefers the service's now-playing text (unless it is "no
					// track"), plus the uri for a shareable item. Otherwise it uses the local current
					// item, and finally the app name.
					if ((audioService != null) && audioService.hasTrack()) {
						// The service's now-playing text is used unless it is empty or reads
						// no_track, and the uri is added for a shareable item.
						String nowPlaying = audioService.getNowPlayingText();
						if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem current = audioService.getCurrentItem();
						if ((current != null) && current.isShareable()) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + current.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						text = buildShareText(playlist.getCurrentItem());
					}
					String shareText = (text.length() == 0) ? getString(R.string.listening_to, ColorHelper.getColorName(this, sourceId)) : text;
					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", shareText);
					startActivity(intent);
					handled = true;
					break;
				}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false, so the base class's onOptionsItemSelected also runs for
				// both shuffle items.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Shows a section's heading, divider and text together when the value is non-empty and hides
	 * all three otherwise; trackInfoView must already be inflated, which onCreateDialog does
	 * before any prepare.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String value)
	{
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView)trackInfoView.findViewById(textId);
		if ((value != null) && (value.length() > 0)) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For the info dialog, fills every section from the trackInfo fields. For the progress dialog,
	 * starts the fetch: live streams get server metadata unless the uri matches the last bad page,
	 * assets have their tags read from an asset descriptor, and other items are read from their
	 * uri. Each path ends by removing the progress dialog and showing DIALOG_TRACKINFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text.
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						//restore the previous scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// When the uri matches the last bad page, no fetch starts and the dialog shows
					// the item with empty metadata.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String html, int code) {
								// Only a page that does not parse (-1) or an HTTP error (-3) is kept.
								if ((code == -3) || (code == -1)) {
									// Only codes -1 and -3 store the page; other errors leave
									// lastBadHtml alone.
									lastBadHtml = html;
								}
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingTrackInfoItem = item;
				TrackInfoCallback tagsListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackDetails details) {
						// No details when nothing could be read: the tags are then all null.
						final String title = (details != null) ? details.title : null;
						// A null details gives null tags, and showTrackInfoSection hides those
						// sections.
						final String artist = (details != null) ? details.artist : null;
						final String album = (details != null) ? details.album : null;
						final String year = (details != null) ? details.year : null;
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PROGRESS);
									// The tag title wins when it is non-empty; otherwise the item
									// title is used.
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACKINFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "a" and uri "b.mp3" open asset "a/b.mp3"; with no folder
						// the uri is used as the path.
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						// When the asset cannot be opened, the info dialog still shows, built from
						// the item alone.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PROGRESS);
									setTrackInfo(item, TrackMetadata.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACKINFO);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask fileTask = new RemoteInfoTask(tagsListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{ item.uri });
				return;
			}
			// No pending item, so the progress dialog is removed through the handler.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the current modes; a repeat mode other than ONE_TRACK
	 * or ALL_TRACKS ticks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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

	/**
	 * The request code is the sound type chosen in setSoundWithPermission, and pendingPosition
	 * holds the row. An empty grantResults, as from an interrupted request, counts as denied, and
	 * the pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				// An empty grantResults means the request was interrupted. The pending request is
				// cleared whatever the outcome.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	/**
	 * On coming back, the manager's stored status decides: EXPANDED expands again, SAVED reloads
	 * with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio629644_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set before returning so the flag is true during this configuration change; onPause
		// resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the key
	 * is not written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start, registers the three local receivers if they are not
	 * registered already, then refreshes the player bar with whatever service reference is held.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if needed.
			Intent intent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds, unregisters the receivers and drops the cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio629644_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind whose connection has not arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Nulling the receivers lets onStart register them again.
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
		stopTitleBlink();
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the controls bar unpainted; the text colour is applied either way,
	 * and -1 there falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sylavia.songs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's answers. LOADED adopts the loaded playlist, syncs it with the service,
	 * refreshes the list and icons, saves it and refreshes the player bar. NOT_LOADED expands from
	 * resources instead. EXPANDED adopts without saving and hides the spinner. ERROR with
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean syncService = true;
			if ("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// No direct hand-over when there is no service, or when it holds a different
				// non-null playlist, so another playlist keeps playing; syncServicePlaylist also
				// returns early in that case.
				if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				// Modes are read before the playlist is replaced, because the fallbacks in
				// getRepeatMode and getShuffleMode look at the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio629644_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIcons();
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlaylistInService() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null) || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio629644_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIcons();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			// Together the two tests match only the ERROR action.
			if (!"com.sylavia.songs.Audio629644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.sylavia.songs.Audio629644.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status text is not a PlaylistStatus name.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED sets
	 * buttons, blinking and status and then redraws the rows; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the status; ERROR shows its message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistInService()) {
				return;
			}

			if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.sylavia.songs.extra.STATE");
				intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlayerState; otherwise valueOf
				// throws.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Stopped clears the status unless it already reads no_track.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				return;
			}
			if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					// While stopped with a status other than no_track, new text is blanked; empty
					// text becomes no_track.
					if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			// Together the two tests match only the ERROR action.
			if (!"com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.sylavia.songs.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache record of each playlist item with the files on disk and the playback
	 * state, off the UI thread, and returns whether any record changed; onPostExecute redraws the
	 * list only then. The activity field is used without a null check, so it must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio629644 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// When the service holds another playlist, current is AudioItem.empty() and
					// inService is false, so the playing-state block below never runs.
					boolean inService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = inService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks for cancellation before each item, so onStop can end it
					// early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cached = activity.cacheService.getItem(uri);
							// A record marked cached whose file is gone, or while caching is
							// disabled, is unmarked. A DOWNLOADED record becomes cached if its
							// file exists and falls back to NONE if not.
							if (cached.pinned) {
								if (!(cacheEnabled && activity.cachedFileExists(cached.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cached.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								}
								else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cached.state;
							// Queued downloads restart only when auto-download is on. A playing or
							// streaming status on a track the service is not playing is reset to
							// STOPPED.
							if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
								// A queued item is enqueued again only when it is cacheable and
								// not a live stream.
								if (item.isCacheable() && !item.source.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							}
							else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!inService || !isCurrent)) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item gets STREAMING, PLAYING or PAUSED to match
						// the service; any other state leaves its record unchanged.
						if (inService && isCurrent) {
							CacheItem.CacheState playingStatus = null;
							if (activity.audioService.isPlaying()) {
								playingStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused()) {
								playingStatus = CacheItem.CacheState.PAUSED;
							}
							if (playingStatus != null) {
								activity.cacheService.setItemState(uri, playingStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the cached and downloaded checks run and no playback
					// state is touched.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.containsItem(uri)) {
							CacheItem cached = activity.cacheService.getItem(uri);
							if (cached.pinned) {
								if (!(cacheEnabled && activity.cachedFileExists(cached.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cached.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								}
								else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The background result is a boxed Boolean, unboxed here.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
