/*
 * Shows one bundled audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its state in play and pause buttons, a seek bar, time labels and a title
 * line. The playlist is built straight from resource arrays or, when those mark it expandable,
 * loaded, expanded and saved by Audio629633_PlaylistManager, which publishes results through its
 * static current playlist plus a local broadcast. onStart binds the service and registers three
 * local receivers; onStop saves, unbinds and unregisters. Row context menus set a track as a
 * system sound after permission checks, share it, manage its cached copy or open a track-info
 * dialog filled by background tasks.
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

/**
 * Receives clicks from its own control buttons as well as row clicks and context-menu requests
 * from PlaylistAdapter; refreshList passes this activity three times to the PlaylistAdapter
 * constructor.
 */
public class Audio629633
extends AndromoActivity
implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// Properties
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only in onToolbarSwatchReady, when a swatch color other than -1 arrives, and then
	 * painted as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate replaces it with ColorHelper.getAccentColor, and both
	 * share paths pass it to ColorHelper.getColorName to build fallback text when no track text is
	 * available.
	 */
	int accentColor = -1;
	// Pending state for sound requests
	private int pendingRequestCode = -1;
	/**
	 * Sound request waiting on a permission answer: pendingRequestCode holds 1, 2 or 3 for
	 * ringtone, notification or alarm and doubles as the runtime-permission request code, while
	 * pendingTrackIndex holds the playlist row. Both are -1 when idle and are cleared together on
	 * every deny, cancel and completion path.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private static boolean enabled = true;
	/**
	 * Created lazily by showToast and reused, so each new message replaces the text of the same
	 * Toast.
	 */
	private Toast toast = null;
	/**
	 * Icon and text tint for the controls until applyThemeColors derives one from the toolbar
	 * theme or a swatch color.
	 */
	private int iconColor = -536870913;
	/**
	 * Dimmer tint for the inactive states of the shuffle and repeat indicators; applyThemeColors
	 * derives it from iconColor through ThemeUtils.getInactiveColor when a toolbar theme exists,
	 * and otherwise it equals iconColor.
	 */
	private int accentIconColor = -536870913;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not bind a second time while a connection
	 * is still pending; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * These flags gate the context menu entries and the toolbar share item. Each starts true and
	 * no code in this class assigns them again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created in onCreate; layoutManager also serves saveListPosition and restoreListPosition.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Obtained in onCreate and used to register and unregister the receivers below.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Flipped by the blinkTimer runnable on every tick to alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, which showTrackInfo and onPrepareDialog use to touch dialogs.
	 */
	private final Handler handler = new Handler();

	// Display rotation
	private int displayRotation = -1;

	// Track info task and state
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold the contents of dialog 2: showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation under matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; onSaveInstanceState stores
	 * it, and a restored non-null value makes onCreate treat track info as being restored.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Compared by isNewHtml against a live stream's URI; when equal, onPrepareDialog shows the
	 * info dialog with empty metadata instead of starting a fetch. Declared volatile, so a write
	 * from any thread is seen by later reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Running fetch task for dialog 3; cancelled when that dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;

	// Playlist expansion and state
	private boolean playlistExpandable;
	/**
	 * autoPlayPending, when true, makes refreshList and onServiceConnected start row 0, with
	 * refreshList doing so only when the service is stopped or paused on another list.
	 * playlistExpandable, declared above, picks load versus direct build in onCreate and enables
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Remembers a request to show the refresh progress while the options menu has no refresh item
	 * yet; onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; its OK button and its cancel listener clear it,
	 * and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	// Playlist
	private Playlist playlist;
	// Cache binding
	private CacheBinding cacheBinding;
	// Views
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily with findViewById and cached here. onStop drops trackTitleView
	 * and seekBar, and playTrack drops trackTitleView, so the next access looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; several paths compare
	 * it with the no_track string to decide whether a real title is showing.
	 */
	private String statusText;

	// Playback indicators
	private MenuItem refreshMenuItem;

	// Service
	private AudioService audioService;
	/**
	 * audioService is null until onServiceConnected and again after onDestroy. autoPlayTrack is
	 * the row named by the AutoPlayTrack intent extra on a fresh launch, -1 when none, and is
	 * reset to -1 once consumed.
	 */
	private AudioCacheService audioCacheService;
	private int autoPlayTrack = -1;
	/**
	 * Set by cacheServiceConnection; audioCacheService stays null unless that connection delivers
	 * a service, and the cache actions fall back to service intents while it is null.
	 */
	private boolean cacheBound;

	// ==================== ContextMenuListener interface ====================
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id names the action for
		// onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
		// share. Nothing is added for an index outside the playlist.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// ==================== ItemClickListener interface ====================
	@Override
	public final void onItemClick(int position) {
		// A negative position such as -1 means no row and is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		Audio629633.eventName();
		this.getActivityTitleForAnalytics();
	}

	// ==================== Helper methods ====================

	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year)" from only the non-empty parts, then appends the URI
		// for shareable items. Example: title "Song", empty album, artist "Band", year "1999"
		// gives "Song (Band, 1999)"; if shareable, a space and the URI follow. A missing title
		// falls back to the URI alone, and a null item leaves the text empty. The result always
		// goes through the listening_to format string.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumStr = item.album;
				String artistStr = item.artist;
				String yearStr = item.year;
				boolean hasAlbum = albumStr != null && albumStr.length() > 0;
				boolean hasArtist = artistStr != null && artistStr.length() > 0;
				boolean hasYear = yearStr != null && yearStr.length() > 0;

				// If any extra info exists, append " (album, artist, year)"
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += albumStr;
						if (hasArtist) {
							nowPlayingText += ", " + artistStr;
						}
						if (hasYear) {
							nowPlayingText += ", " + yearStr;
						}
					}
					else if (hasArtist) {
						nowPlayingText += artistStr;
						if (hasYear) {
							nowPlayingText += ", " + yearStr;
						}
					}
					else if (hasYear) {
						nowPlayingText += yearStr;
					}
					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}
				// Append URI if available
				if (item.isShareable()) {
					// Separates the URI from the title text with one space.
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	// Sets the track as a sound once the storage permission is granted
	private void handleSoundRequest(int soundType, int trackIndex) {
		// The pair is stored before any prompt because the rationale dialog and
		// onRequestPermissionsResult read it back later. Without storage permission it either
		// explains first or asks directly; with permission it maps sound type 1, 2 or 3 to
		// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and calls setAsSound at
		// once.
		this.pendingRequestCode = soundType;
		this.pendingTrackIndex = trackIndex;
		// Check for file write permission
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial without the never-ask-again choice; the user then sees
			// an explanation before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both dialog buttons share this listener; only the positive
								// button asks for the permission, and any other button clears the
								// pending request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored sound type is the request code, so
									// onRequestPermissionsResult can tell which sound to set.
									ActivityCompat.requestPermissions(
											Audio629633.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											Audio629633.this.pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio629633.this.pendingRequestCode = -1;
									Audio629633.this.pendingTrackIndex = -1;
									break;
								}
								return;
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio629633.this.pendingRequestCode = -1;
								Audio629633.this.pendingTrackIndex = -1;
							}
						});
			}
			else {
				// soundType doubles as the request code, matching cases 1 to 3 in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		}
		else {
			// Example: soundType 3 maps to TYPE_ALARM, whose value is 4, the value
			// getSoundTypeName expects for the alarm label.
			switch (soundType) {
			case 1:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	// Loads the saved playlist unless it is older than the given age
	private void refreshPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to load the saved JSON file with the given maximum
		// age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, and the latter triggers expandPlaylist.
		Intent loadIntent = new Intent(
				"com.sylavia.songs.Audio629633.PlaylistManager.action.LOAD",
				null, this, Audio629633_PlaylistManager.class);
		loadIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629633_playlist.json");
		loadIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Fills the track-info fields from the item and optional stream metadata and swaps the
	 * progress dialog for the info dialog. The dialog work is posted to the main-thread handler so
	 * callers on other threads can use it. Clearing the task and item first, before posting, means
	 * onSaveInstanceState no longer saves a fetch in progress.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.gettingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing dialog 3 instead of dismissing it makes the next showDialog(3)
					// rebuild it through onCreateDialog.
					Audio629633.this.removeDialog(3);
					String shoutcastInfo = "";
					// A metadata object that is the TrackMetadata.empty() instance counts as no
					// metadata; the check is by reference.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// When the stream reports a current song, the title becomes the item
						// title, a blank line and the song title; the stream section lists online
						// status, listener counts, peak, maximum and bitrate, one per line.
						String newline = System.getProperty("line.separator");
						Audio629633.this.trackInfoTitle = metadata.getSongTitle().length() > 0
								? trackItem.title + newline + newline + metadata.getSongTitle()
								: trackItem.title;
						shoutcastInfo = Audio629633.this.getString(
								metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ Audio629633.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ Audio629633.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
								+ Audio629633.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ Audio629633.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						Audio629633.this.trackInfoTitle = trackItem.title;
					}
					Audio629633.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are reset to empty so onPrepareDialog hides those
					// three sections.
					Audio629633.this.trackInfoArtist = "";
					Audio629633.this.trackInfoAlbum = "";
					Audio629633.this.trackInfoYear = "";
					Audio629633.this.trackInfoDescription = trackItem.description;
					Audio629633.this.trackInfoScrollY = 0;
					Audio629633.this.showingTrackInfo = true;
					// onPrepareDialog reads the fields assigned above, so they are set before this
					// call.
					Audio629633.this.showDialog(2);
					Audio629633.this.isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Shuffle off uses the dimmer accentIconColor and shuffle on uses iconColor with the drawable
	 * unchanged. Any other mode value gets the dimmer tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			int tint;
			switch (mode) {
			case SEQUENTIAL:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = accentIconColor;
				break;
			case SHUFFLE:
				tint = iconColor;
				break;
			default:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, stores the mode name under PLAYLIST_MODE and shows the toast text. Null or empty
	 * toast text shows nothing, which the options-menu paths rely on. getShuffleMode reads the
	 * stored value, so storing here is what lets the toggle in onClick flip on the next tap.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service list holds the same tracks as this activity's list, it is left
				// as is instead of getting a separate shuffle; a null activity playlist counts as
				// different.
				boolean sameTracks = playlist != null ? servicePlaylist.hasSameTracks(playlist) : false;
				if (!sameTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; loadShuffleMode parses it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF gets the dimmer tint, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS shows
	 * the plain repeat icon, both of the latter ending in iconColor; any other value gets the
	 * dimmer tint and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int tint;
			switch (mode) {
			case OFF:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = accentIconColor;
				break;
			case ONE_TRACK:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = iconColor;
				break;
			case ALL_TRACKS:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = iconColor;
				break;
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, redraws the indicator, stores
	 * the name under REPEAT_MODE for getRepeatMode and shows the toast text when it is not null or
	 * empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves both buttons, so it has to branch on the which argument;
	 * back-button or outside-touch cancellation goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Play shows unless the service is playing and its
	 * playlist is this one, so playback from another playlist still shows play here. Both buttons
	 * are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPlay = !isPlaying || !isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showingPlay) {
				this.playButton.setVisibility(View.VISIBLE);
			}
			else {
				this.playButton.setVisibility(View.GONE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showingPlay) {
				this.pauseButton.setVisibility(View.GONE);
			}
			else {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	// Returns true if the value differs from the last bad HTML seen
	private boolean isNewHtml(String newHtml) {
		// Null counts as not new; any other value differing from lastBadHtml, including when
		// lastBadHtml is null, counts as new.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Stores the pending pair, then asks the user to open the system screen where this package can
	 * be allowed to modify system settings. The screen is started with request code 50, and
	 * onActivityResult rechecks canWriteSettings and resumes through handleSoundRequest.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI scopes the settings screen to this application.
							intent.setData(Uri.parse("package:com.sylavia.songs"));
							Audio629633.this.startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio629633.this.pendingRequestCode = -1;
							Audio629633.this.pendingTrackIndex = -1;
							break;
						}
						return;
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio629633.this.pendingRequestCode = -1;
						Audio629633.this.pendingTrackIndex = -1;
					}
				});
	}

	// Carries the service's current track and state over to a reloaded playlist
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Hands a freshly loaded playlist to the bound service while keeping the service's current
		// track. When the service list does not match the activity's current list, it has to be
		// the same as the loaded one or the service is left alone; the current row is then
		// recovered, preferring the service list's own index when its item is the playing one,
		// then an item match in the loaded list, then a URI match.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Example: service index 2 whose item is the current item keeps 2; if the item
					// differs, indexOf and then indexOfUri search the loaded list, and -1 from
					// both leaves the loaded list's own index unchanged.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newIndex = loadedPlaylist.indexOf(serviceItem);
							if (newIndex == -1) {
								newIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(newIndex)) {
						loadedPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Player state is copied whether or not index recovery ran, so the loaded list
				// shows the service's playing or paused state.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached whenever the service exists, including when its playlist is null.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when no cache service is bound or the key is null or empty; otherwise true only if the
	 * cache path for the key exists on disk. CacheSyncTask calls it off the UI thread.
	 */
	private boolean isCachedFileAvailable(String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getItemPath(key)).exists();
	}

	/**
	 * Ignores null or empty messages.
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

	/**
	 * A hint of -1 means derive iconColor from the text color of the toolbar theme attribute; if
	 * that attribute is missing, iconColor keeps its earlier value. Controls, title and time
	 * labels take iconColor, and the shuffle and repeat indicators take accentIconColor. onCreate
	 * passes -1 and onToolbarSwatchReady passes the swatch accent.
	 */
	private void applyThemeColors(int colorHint) {
		// Determine icon color based on theme
		if (colorHint == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				colorHint = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeRes));
				this.iconColor = colorHint;
			}
		}
		else {
			this.iconColor = colorHint;
		}
		// Starts equal to iconColor so it still has a value when the theme attribute is absent.
		this.accentIconColor = this.iconColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), this.iconColor);
		}
		// Apply colors to UI elements
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.iconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.iconColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.iconColor);
		}
	}

	/**
	 * ringtoneType is a RingtoneManager type constant, not the 1 to 3 sound code. Checks run in
	 * order: external storage mounted, playlist present, row valid with an item, not a live
	 * stream, and a phone radio for ringtones; each failure shows a long toast. On success
	 * SetRingtoneService is started with the item, the playlist folder and the type, and the
	 * registered SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					// Live streams are refused with a message naming the sound type.
					if (selectedItem.source.isLiveStream()) {
						String typeName = this.getSoundTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// hasTelephony is false only on devices whose phone type is NONE.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(serviceIntent);
					}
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
			String typeName = this.getSoundTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Points the activity's playlist at the row, fetches the item through the adapter, gives the
	 * playlist to the service with auto-start off, and sends a play intent carrying TRACK_INDEX.
	 * Starting the service as well as binding it keeps it running after this activity unbinds in
	 * onStop. Nothing happens without an item or a service reference. Requires recyclerView, set
	 * in onCreate.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(trackIndex);
		}
		if (selectedItem != null && audioService != null) {
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// When not bound, it binds with the play intent and the UI refreshes in
			// onServiceConnected instead of here.
			if (!serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Produces "audio_event" by lower-casing the type name and adding a suffix.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes RingtoneManager constants: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4 map
	 * to labels, and any other value throws IllegalArgumentException. setAsSound's callers in this
	 * class pass only these three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(resId);
	}

	/**
	 * Records the text in statusText before touching the view, so the text survives a missing view
	 * and is saved in onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes a playlist shell with the stored modes and this class name as id through the
	 * manager's static setCurrentPlaylist, then sends EXPAND with the four resource array ids and
	 * the file name, asking for a save afterwards. The result comes back as PLAYLIST_EXPANDED,
	 * which hides the refresh progress started here, or as an ERROR broadcast, which hides it for
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.sylavia.songs.Audio629633.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio629633_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio629633/playlist_1075329_794668_629633";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		// Published before the intent is sent; the intent itself carries only resource ids, a flag
		// and the file name.
		Audio629633_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio629633_track_files);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio629633_track_titles);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio629633_track_descriptions);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio629633_track_types);
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629633_playlist.json");
		expandIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		showRefreshAction();
	}

	private void refreshList() {
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// restores the saved scroll position. Auto-play starts only when the service is stopped,
		// or paused on a different playlist. autoPlayTrack is consumed either way. autoPlayPending
		// is cleared only after one of the two auto-play branches ran.
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629633);
			this.recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position comes from the activity preferences written by saveListPosition.
		this.restoreListPosition();
		if (playlist != null && this.audioService != null) {
			// Example: AutoPlayTrack 3 with the service stopped plays row 3; with the service
			// paused on this same playlist it does not, yet autoPlayTrack still becomes -1.
			if (this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
					|| (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
					|| (this.audioService.isPaused() && !isSamePlaylist)) {
					this.playTrack(0);
				}
			}
			else {
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in a named file, separate from the per-activity file that
	 * getPreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns a value whenever preferences exist, defaulting to OFF, so the
	 * playlist and service fallbacks apply only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads listIndex from getPreferences, defaulting to row 0, and scrolls there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
			// as with an empty list, so 0 is stored instead. playerState and currentTrack are
			// written too when a playlist exists.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * False without a service reference or a playlist; otherwise it defers to Playlist.isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 this permission is granted at install time, so the result is true; from
	 * 6.0 on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only media reports MEDIA_MOUNTED_READ_ONLY and fails the
	 * check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise flags the request so
	 * onCreateOptionsMenu shows it once the item is found.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and always drops any deferred request.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Refreshes the playback area from the service and does nothing when the seek bar is missing.
	 * Without a service, or when it plays another playlist, everything resets to 0:00 and
	 * no_track. Otherwise the seek bar range is the service duration, the title comes from the
	 * service only when no real title is showing, a position of -1 reads as 0:00, and
	 * progressUpdater is scheduled one second out while playing.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// Keeps a title already set by broadcasts; only a missing view, missing text or
				// the no_track text is replaced.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				String totalTimeStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				this.setTotalTimeText(totalTimeStr);
				// progressUpdater re-posts itself every second while the service plays.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else {
				this.seekBar.setProgress(0);
			}
			// Re-set on each call. Only user drags change playback, and only while the service
			// plays this playlist; the time label follows the drag whenever a service exists.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the playlist through the manager's static setCurrentPlaylist, then sends SAVE
	 * carrying only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.sylavia.songs.Audio629633.PlaylistManager.action.SAVE",
				null, this, Audio629633_PlaylistManager.class);
		saveIntent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629633_playlist.json");
		Audio629633_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/**
	 * Makes the time label visible again so a stop during the invisible half of a blink does not
	 * leave it hidden. Does nothing if either the timer or the view is null.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Analytics and navigation hooks for AndromoActivity: title and type labels, no custom window
	 * color, not a detail screen, toolbar enabled.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio629633_activity_title);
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
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Asks the shared static ParentChecker, with the "material" key, whether a parent screen is
	 * reachable.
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
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the user granted it and a request is pending, handleSoundRequest resumes it, which may still
	 * ask for storage permission; otherwise the pending pair is cleared. Every code also goes to
	 * super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.handleSoundRequest(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Prev and next go to the service when it plays this playlist;
	 * otherwise they only move this list's cursor and redraw the rows. Shuffle toggles on the
	 * stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(playlist);
				this.audioService.startIndex = 0;
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Plays the playlist's current row, or row 0 with no playlist, with player type 0.
				playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
				this.startService(playIntent);
				Audio629633.eventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (playlist != null) {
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
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
		else if (id == R.id.indicator_shuffle) {
			// getShuffleMode reads the stored mode, so the toggle is based on what setShuffleMode
			// last saved.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			switch (this.getRepeatMode()) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Group ids follow onCreateContextMenu, and the item id is the row. Group 6 opens progress
	 * dialog 3, whose onPrepareDialog starts the fetch. Groups 1 to 3 first need the
	 * write-settings permission and then go through handleSoundRequest. Group 4 shares. Groups 11
	 * to 19 handle caching and playback of a row. Handled groups return true; unknown groups and
	 * item id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					this.gettingTrackItem = selectedItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		boolean trackEvent = false;
		switch (groupId) {
		case 1:
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.handleSoundRequest(1, itemId);
				}
				else {
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.handleSoundRequest(2, itemId);
				}
				else {
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.handleSoundRequest(3, itemId);
				}
				else {
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4:
			if (this.shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						// Falls back to the accent color's name inside the listening_to text when
						// the built text is empty.
						String nowPlaying = buildNowPlayingText(selectedItem);
						String shareText = nowPlaying.length() == 0
								? getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor))
								: nowPlaying;
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		// Download then play: a play intent for this row, playlist id, manager prefix and title is
		// wrapped in a PendingIntent and handed to the cache service, either bound or started
		// through a DOWNLOAD intent with AUTOPLAY set. Only cacheable, non-live items qualify.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next(). With
					// flags 0, a request matching an earlier PendingIntent would get that one back
					// with its old extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX",
							Audio629633_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
					}
					// A PendingIntent that reloads this playlist's file rides inside the play
					// intent under PLAYLIST_LOAD_INTENT, with its own request code.
					Intent loadIntent = Audio629633_PlaylistManager.createLoadIntent(this, "Audio629633_playlist.json");
					playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", playPendingIntent);
							this.startService(downloadIntent);
						}
						trackEvent = true;
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues a download without auto-play, directly on the bound cache service or through a
		// DOWNLOAD intent.
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					}
					else {
						audioCacheService.enqueueDownload(selectedItem.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		// Both groups play the row.
		case 14:
		case 15:
			this.playTrack(itemId);
			trackEvent = true;
			break;
		case 16:
			// Pause applies only when the row is the service's current track in this same
			// playlist; other rows are ignored. Stop below follows the same rule.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Rewind: the current row of this playlist is seeked to 0 in the service; in addition, or
		// for any other row, the bound cache service's stored position for that URI is reset to 0.
		// The list redraws only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getUri(itemId), 0);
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
		// Deletes the row's cached copy through the bound cache service or a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.sylavia.songs.extra.FROM_URI", selectedItem.uri);
						this.startService(deleteIntent);
					}
					else {
						audioCacheService.deleteItem(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (trackEvent) {
			Audio629633.eventName();
			this.getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * The controls stub is inflated before the buttons are looked up, saved state is restored
	 * before the playlist source is chosen, and theme colors are applied last, once the views
	 * exist. If the playlist manager is idle, an expandable playlist is requested by LOAD,
	 * otherwise the playlist is built from resource arrays and shown at once. If the manager is
	 * busy, only the flags are recomputed and the refresh progress is shown while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629633_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking the
			// stub's.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = ColorHelper.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			// Keys here match onSaveInstanceState exactly, including "LastBad7Html"; renaming
			// either side loses the value.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackItem != null) {
				// A saved in-progress fetch counts as restoring track info, which makes the load
				// below pass a maximum age of 0.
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
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh launch honors AutoPlayTrack, so recreation after rotation does not
			// start playback again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// isLoadingOrExpanding reports that the manager is already working, in which case no new
		// request is sent.
		if (!Audio629633_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629633_track_types,
					R.array.Audio629633_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is one day, 86400000 ms, for a normal start and 0 when the
				// track-info dialog was showing or being restored.
				this.refreshPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio629633/playlist_1075329_794668_629633";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio629633_track_files,
						R.array.Audio629633_track_titles,
						R.array.Audio629633_track_descriptions,
						R.array.Audio629633_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		}
		else {
			// On a fresh start the flags are recomputed from resources; on recreation the restored
			// values stand.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio629633_track_types, R.array.Audio629633_track_files);
			}
			if (Audio629633_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the value of Context.WINDOW_SERVICE.
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		this.applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog. Id 2 keeps its inflated view in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState; id 3 is an indeterminate progress
	 * dialog whose cancel, while a task runs, stops it and removes the dialog so it is rebuilt
	 * next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							Audio629633.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							Audio629633.this.showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (Audio629633.this.trackInfoTask != null) {
						Audio629633.this.trackInfoTask.cancel(true);
						Audio629633.this.trackInfoTask = null;
						Audio629633.this.gettingTrackItem = null;
						Audio629633.this.removeDialog(3);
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
	 * Keeps share visible as an action when enabled and removes it otherwise; keeps refresh only
	 * when needRefreshAction, then replays a deferred progress request now that the item exists.
	 * Ends with the three-argument super overload from AndromoActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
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
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Cancels a running fetch and drops the service reference; unbinding happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist and report unhandled otherwise. Shuffle items return false
	 * after applying the mode, so super.onOptionsItemSelected still sees them. Share prefers the
	 * service's now-playing text plus a shareable URI, then the playlist's current row, then the
	 * accent color name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			this.saveListPosition();
			this.expandPlaylist();
			Audio629633.eventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			String shareText = "";
			if (audioService != null && this.audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = buildNowPlayingText(currentItem);
			}
			// Reached with empty text when neither source produced any; the accent color name
			// fills the listening_to text.
			if (shareText.length() == 0) {
				String colorName = ColorHelper.getColorName(this, accentColor);
				shareText = getString(R.string.listening_to, colorName);
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return (handled) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainedInstance = false;
	}

	/**
	 * Runs on every showDialog. For id 2 it copies the stored fields into the view; for id 3 it
	 * starts the fetch, so each showDialog(3) starts one task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section's heading, divider and text are shown only when its field is non-empty,
			// and hidden otherwise.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final ScrollView scrollView;
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the pending layout, restoring the offset
						// saved by onSaveInstanceState; it runs only when the description section
						// is shown.
						scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio629633.this.trackInfoScrollY);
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
			break;
		case 3:
			if (this.gettingTrackItem != null) {
				final AudioItem item = this.gettingTrackItem;
				// Live streams fetch server metadata unless isNewHtml rejects the URI, when it
				// equals lastBadHtml or is null, in which case the dialog shows with empty
				// metadata and no fetch.
				if (item.source.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.gettingTrackItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						this.showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					this.gettingTrackItem = item;
					InfoCallback callback = new InfoCallback(this, item);
					// Assets are opened under the playlist's folder: folder "music" and URI
					// "a.mp3" open "music/a.mp3", while an empty or missing folder opens "a.mp3".
					if (item.isAsset()) {
						// Local asset path
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						try {
							String assetName = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String fullPath = (folder != null && !"".equals(folder))
									? folder + "/" + assetName
									: assetName;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
						}
						catch (IOException e) {
							// The fetch state is cleared and the failure is reported on the main
							// thread through TrackErrorRunnable.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new TrackErrorRunnable(this, item));
							}
						}
					}
					else {
						// Remote URL path
						RemoteInfoTask task = new RemoteInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (this.handler != null) {
				// With no item to fetch, NoTrackRunnable is posted instead.
				this.handler.post(new NoTrackRunnable(this));
			}
			break;
		}
	}

	/**
	 * Checks the submenu item matching the stored shuffle and repeat modes each time the menu is
	 * about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Programmatically set shuffle/repeat modes
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int shuffleItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					repeatItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from handleSoundRequest. A grant maps it to the
	 * RingtoneManager type and uses pendingTrackIndex; a denial does nothing. The pending pair is
	 * cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react: EXPANDED status re-runs the expansion and SAVED reloads
	 * with a one-day limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio629633_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				this.refreshPlaylist(86400000L); // 24 hours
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
	 * Marks that the activity is being kept for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while the info dialog is showing;
	 * otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with a START intent unless already bound or pending, registers the
	 * three local receivers, then updates the UI. Until onServiceConnected arrives,
	 * updatePlaybackUi shows the idle state, and the connection callback refreshes it again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent bindIntent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register AudioService broadcast receiver
		if (audioServiceReceiver == null) {
			// Registered with the DEFAULT category; the same filter pattern is used for all three
			// receivers.
			IntentFilter filter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
			filter.addAction("com.sylavia.songs.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		// Register SetRingtoneService receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		// Register PlaylistManager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds when bound or pending, unregisters the receivers, drops cached views and
	 * stops the blink and the refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio629633_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		// Clean up cache sync
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopBlinking();
		this.hideRefreshAction();
	}

	/**
	 * A swatch color of -1 leaves the controls background alone; the accent is passed on as the
	 * icon color hint, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorSet, int accentColor) {
		if (colorSet != -1) {
			this.toolbarColor = colorSet;
			LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// Apply computed colors to UI elements
		this.applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * ServiceConnection: stores the audioService reference on connect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder, marks it bound and refreshes the UI, starting the
		// blink if this playlist is paused. It then reconciles playlists: a non-empty service list
		// that isSameAs this one replaces the activity's list so both share one object; a null or
		// empty service list receives this one; a different non-empty list keeps playing. Pending
		// auto-play runs last, then the indicators are redrawn from the stored modes.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio629633.this.serviceBound = true;
			Audio629633.this.updatePlaybackUi();
			if ((Audio629633.this.audioService != null) && (Audio629633.this.isPlayingThisPlaylist())) {
				if (Audio629633.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (Audio629633.this.blinkTimer != null) {
						Audio629633.this.blinkTimer.start();
					}
				}
			}
			if ((Audio629633.this.playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio629633.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// autoPlayTrack starts only if the service is stopped or paused on another
					// list; autoPlayPending plays row 0 without that check.
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			Audio629633.this.updateShuffleIndicator(Audio629633.this.getShuffleMode());
			Audio629633.this.updateRepeatIndicator(Audio629633.this.getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * ServiceConnection for CacheService binding.
	 * Stores the cacheService reference on connect.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Selects the shared cache file first, then preloads this playlist's own cache file.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.preload("Audio629633_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio629633.this.cacheBound = false;
			Audio629633.this.cacheBinding = null;
		}
	};

	/**
	 * BroadcastReceiver for SetRingtoneService broadcast actions.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sylavia.songs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * BroadcastReceiver for PlaylistManager broadcast actions.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
		 * sync it into the service, redraw the list and indicators, and give it back to the
		 * service if it held this list. LOADED also saves the list, refreshes the playback UI and
		 * resumes the paused blink. NOT_LOADED falls back to expansion, and EXPANDED or an
		 * ERROR_EXPANDING error hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// has one matching the outgoing list.
				boolean wasPlaying = (Audio629633.this.audioService != null)
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				// Modes come from preferences before the swap, so the loaded list takes the stored
				// modes rather than whatever it carried.
				Playlist.RepeatMode repeatMode = Audio629633.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio629633.this.getShuffleMode();
				Playlist loadedPlaylist = Audio629633_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio629633.this.syncServicePlaylist(playlist);
					Audio629633.this.refreshList();
					Audio629633.this.updateShuffleIndicator(Audio629633.this.getShuffleMode());
					Audio629633.this.updateRepeatIndicator(Audio629633.this.getRepeatMode());
					Audio629633.this.savePlaylist();
					if (wasPlaying) {
						Audio629633.this.audioService.setPlaylist(Audio629633.this.playlist);
						Audio629633.this.audioService.startIndex = 0;
					}
					Audio629633.this.updatePlaybackUi();
					if (Audio629633.this.audioService != null
						&& Audio629633.this.isPlayingThisPlaylist()
						&& Audio629633.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (Audio629633.this.blinkTimer != null) {
							Audio629633.this.blinkTimer.start();
						}
					}
				}
			}
			else if ("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio629633.this.expandPlaylist();
			}
			else if ("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (Audio629633.this.audioService != null)
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Audio629633.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio629633.this.getShuffleMode();
				Playlist loadedPlaylist = Audio629633_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio629633.this.syncServicePlaylist(playlist);
					Audio629633.this.refreshList();
					Audio629633.this.updateShuffleIndicator(Audio629633.this.getShuffleMode());
					Audio629633.this.updateRepeatIndicator(Audio629633.this.getRepeatMode());
					if (wasPlaying) {
						Audio629633.this.audioService.setPlaylist(Audio629633.this.playlist);
						Audio629633.this.audioService.startIndex = 0;
					}
				}
				Audio629633.this.hideRefreshAction();
			}
			else if ("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.sylavia.songs.Audio629633.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						Audio629633.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * BroadcastReceiver for AudioCacheService broadcast actions.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * BroadcastReceiver: receives state-change broadcasts from the service.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		/**
		 * All playback broadcasts are ignored unless the service plays this playlist.
		 * STATE_CHANGED sets buttons, blink and time per state and then redraws the list so row
		 * indicators follow. POSITION_CHANGED moves the seek bar when it is cached,
		 * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message in the title
		 * line.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio629633.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.sylavia.songs.extra.STATE");
				intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Playing:
						Audio629633.this.updatePlaybackUi();
						Audio629633.this.updatePlayPauseButtons(true);
						Audio629633.this.stopBlinking();
						break;
					case Preparing:
						if (Audio629633.this.audioService != null) {
							Audio629633.this.setTrackTitle(Audio629633.this.audioService.getNowPlayingText());
						}
						Audio629633.this.updatePlayPauseButtons(true);
						Audio629633.this.stopBlinking();
						if (Audio629633.this.seekBar != null) {
							Audio629633.this.seekBar.setProgress(0);
						}
						Audio629633.this.setCurrentTimeText("0:00");
						break;
					case Paused:
						Audio629633.this.updatePlayPauseButtons(false);
						if (Audio629633.this.blinkTimer != null) {
							Audio629633.this.blinkTimer.start();
						}
						break;
					case Stopped:
						if (Audio629633.this.seekBar == null) {
							Audio629633.this.seekBar = (SeekBar) Audio629633.this.findViewById(R.id.seekbar);
						}
						if (Audio629633.this.seekBar != null) {
							Audio629633.this.seekBar.setProgress(0);
						}
						Audio629633.this.setCurrentTimeText("0:00");
						Audio629633.this.updatePlayPauseButtons(false);
						Audio629633.this.stopBlinking();
						// A real title is blanked on stop; the no_track text stays.
						if (Audio629633.this.statusText != null && !Audio629633.this.statusText.equals(Audio629633.this.getString(R.string.no_track))) {
							Audio629633.this.setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio629633.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio629633.this.seekBar != null) {
					int position = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
					Audio629633.this.seekBar.setProgress(position);
					Audio629633.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; when the service is stopped and a real title is up,
				// the title is blanked instead of replaced.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio629633.this.getString(R.string.no_track);
				}
				else if ((Audio629633.this.audioService != null) && Audio629633.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio629633.this.statusText != null
								&& !Audio629633.this.statusText.equals(Audio629633.this.getString(R.string.no_track))) {
					nowPlaying = "";
				}
				Audio629633.this.setTrackTitle(nowPlaying);
			}
			else if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio629633.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runnable that periodically updates the seek bar and time display.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position into the seek bar and time label, then re-posts itself one
		// second later while playing. It stops once playback stops, the seek bar is dropped in
		// onStop, or the service reference is gone.
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (Audio629633.this.seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					Audio629633.this.seekBar.setProgress(position);
					Audio629633.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					Audio629633.this.seekBar.setProgress(position);
					Audio629633.this.setCurrentTimeText("0:00");
				}
				if (Audio629633.this.audioService.isPlaying()) {
					Audio629633.this.seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * BlinkTimer for blinking the current time display during pause.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick toggles the time label; it is started when playback pauses and stopped by
		// stopBlinking, which leaves the label visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio629633.this.blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Synchronizes the cache item states with the playlist and the audio service.
	 */
	final class CacheSyncTask
	extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Has to be assigned before execute, because doInBackground reads its playlist and
		 * services without a null check.
		 */
		Audio629633 owner;

		/**
		 * Reconciles cache entries with settings and playback off the UI thread. For each cached
		 * row, a pinned entry is unpinned unless caching is on and its file exists, and a
		 * downloaded unpinned entry is pinned when caching is on and the file exists, else reset
		 * to NONE. With a service, queued entries are enqueued when auto-download is on, and
		 * PLAYING or STREAMING entries other than the active row become STOPPED; the active row is
		 * then set to STREAMING, PLAYING or PAUSED. The loop stops early on cancel.
		 */
		@Override
		protected final Boolean doInBackground(Object ... params) {
			Playlist playlist = owner.playlist;
			boolean changed = false;
			if (playlist != null && owner.audioCacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (owner.audioService != null) {
					boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, each row is compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem activeItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isActive = item.isSameAs(activeItem);
							if (owner.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(keepCached && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// state is read from the cacheItem object fetched before the flag
								// and state updates above.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isActive)) {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Runs whether or not the cache already held the row, so the active
							// row's state is set in either case.
							if (isSamePlaylist && isActive) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the pin rules run; continue skips rows that need no
					// change, and every other cached row counts as changed.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for a completed run that reported a change.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!this.isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
