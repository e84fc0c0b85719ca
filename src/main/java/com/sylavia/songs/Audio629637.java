/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio629637_PlaylistManager;
 * PlaylistManagerReceiver takes each finished playlist and hands it to the service, while
 * AudioServiceReceiver mirrors player state back into the controls. onStart binds the service and
 * registers three local receivers, and onStop undoes both. Shuffle and repeat modes persist in a
 * named preferences file and the list scroll position in this activity's own preferences. Context
 * menu groups set a track as a system sound, share it, show its track info, or manage its cached
 * download.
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

public class Audio629637 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so every instance of this activity sees the same value.
   */
  private static boolean enabledFlag = true;
  /**
   * Static and shared by all instances; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background colour from onToolbarSwatchReady, painted behind the music controls; only replaced
   * when that callback reports something other than -1.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the label view is missing. Saved under
   * "StatusText" and compared with the no_track string to decide whether a newer now-playing text
   * may replace it.
   */
  private String statusText;
  /**
   * Set from the binder in playerConnection and cleared in onDestroy. Until the connection arrives
   * it is null, and every control that talks to the player checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between cacheConnection's connect and disconnect callbacks.
   */
  private boolean cacheBound;
  /**
   * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall back
   * to sending intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background pass that lines up cache records with the playlist; onStop cancels it and drops the
   * reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track info dialog, inflated in onCreateDialog for id 2 and filled in
   * onPrepareDialog each time the dialog is shown.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view and
   * onPrepareDialog scrolls back to it, so the reader's place survives recreation.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the dialog's content. fillTrackInfo writes them, onPrepareDialog
   * reads them, and they travel through the saved instance bundle so a recreated activity can show
   * the same dialog without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Non-null means dialog 3 is waiting on a task; it is saved
   * as "GettingTrackInfo" and cleared once showTrackInfo runs or the fetch is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task for dialog 3; cancelling the progress dialog or destroying the activity
   * cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose metadata fetch reported error code -1 or -3. Declared
   * volatile so a write from the fetch callback is visible to any thread that reads it. isNewUrl
   * compares against it so the same failing stream is not fetched again.
   */
  volatile String lastFailedUrl;
  /**
   * True when the resource track types mark the playlist as one the manager must expand. It
   * decides whether onCreate loads through the manager, whether onRestart reloads, and whether
   * onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshAdapter call starts playback at track 0; both
   * clear it afterwards.
   */
  private boolean autoPlayPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action from the options menu, or null when the menu has not been built or has no
   * refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was asked for before refreshMenuItem existed.
   * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" so a
   * rotation does not lose it.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps its refresh item; set for expandable playlists and saved across
   * recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; both its OK button and cancel clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheBinding serviceHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Starts at -1 and is replaced by the accent colour in onCreate; the share paths pass it to
   * ColorHelper.getColorName for the fallback text when no track text is available.
   */
  int sourceId = -1;
  /**
   * Request code of the sound-setting action waiting on a permission, or -1 for none. Together
   * with pendingItemIndex it carries the user's choice across the write-settings screen and the
   * storage permission prompt.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index of the track waiting to be set as a sound, or -1 for none.
   */
  private int pendingItemIndex = -1;
  /**
   * Read from PodcastPreferences at each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the one on
   * screen rather than queuing another.
   */
  private Toast toast = null;
  /**
   * Tint for active controls; applyThemeColors replaces this default with the toolbar text colour
   * or the swatch colour.
   */
  private int activeColor = -536870913;
  /**
   * Tint for shuffle and repeat when off; applyThemeColors derives it from the theme and
   * activeColor.
   */
  private int inactiveColor = -536870913;
  /**
   * True while connected to the player service. The connection callback sets it and onStop or a
   * disconnect clears it.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives, so onStart and
   * playTrackAt do not bind twice; onStop clears it after unbinding.
   */
  private boolean bindRequested = false;
  /**
   * Each of these flags gates one context or options menu entry and its handler.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the blinking time label: the next tick shows the label when true and hides it when
   * false.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created with the activity, so it posts to that thread's looper; dialog changes requested by
   * fetch callbacks go through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int lastRotation = -1;
  /**
   * Track to start automatically, read from the "AutoPlayTrack" extra on first creation only; -1
   * means none, and it is reset to -1 once used.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Runs when the player service binds. It adopts the service instance, refreshes the controls,
   * then reconciles playlists: if the service already holds a non-empty playlist that isSameAs
   * this screen's, the screen switches to the service's instance so both share one current index
   * and state; if the service has none or an empty one, it receives this screen's playlist. A
   * different non-empty playlist in the service is left playing.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio629637.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio629637.this.serviceBound = true;
      Audio629637.this.refreshPlaybackUi();
      // A paused player on this playlist resumes the blinking time label that marks the paused
      // state.
      if (Audio629637.this.audioService != null && Audio629637.this.isPlayingCurrentPlaylist()
          && Audio629637.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        Audio629637.this.startBlink();
      }
      if (Audio629637.this.playlist != null && Audio629637.this.audioService != null) {
        Playlist servicePlaylist = Audio629637.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Audio629637.this.playlist.isSameAs(servicePlaylist)) {
            Audio629637.this.playlist = servicePlaylist;
            // Each hand-over resets startIndex to 0 and turns auto-start off, so the service only
            // starts when asked through a play intent.
            Audio629637.this.audioService.startIndex = 0;
            Audio629637.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio629637.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio629637.this.audioService.setPlaylist(Audio629637.this.playlist);
          Audio629637.this.audioService.startIndex = 0;
          Audio629637.this.audioService.setAutoStart(false);
        }
        // Auto-play from the launching intent runs once here or in refreshAdapter, whichever sees
        // both a playlist and a service first.
        if (Audio629637.this.autoPlayTrackIndex >= 0) {
          boolean samePlaylist = Audio629637.this.playlist.isSameAs(Audio629637.this.audioService.getPlaylist());
          // && binds tighter than ||, so this reads stopped, or paused on some other playlist. A
          // stopped service always starts the track, a service paused on another playlist is taken
          // over, and one paused on this playlist or playing anything is left alone.
          if (Audio629637.this.audioService.isStopped() || Audio629637.this.audioService.isPaused() && !samePlaylist) {
            Audio629637.this.playTrackAt(Audio629637.this.autoPlayTrackIndex);
          }
          // Both auto-play markers are cleared so a later reconnect does not start playback again.
          Audio629637.this.autoPlayTrackIndex = -1;
          Audio629637.this.autoPlayPending = false;
        } else if (Audio629637.this.autoPlayPending) {
          // Unlike refreshAdapter, this branch starts track 0 without checking the player's
          // current state.
          Audio629637.this.playTrackAt(0);
          Audio629637.this.autoPlayPending = false;
        }
      }
      Audio629637.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio629637.this.serviceBound = false;
    }
  };

  /**
   * Runs when the cache service binds: it selects one named cache file and then preloads the file
   * named after this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio629637.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio629637.this.cacheBound = true;
      Audio629637.this.cacheService.selectCache("audio_cache.dat");
      Audio629637.this.cacheService.preload("Audio629637_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio629637.this.cacheBound = false;
      // Losing the cache service also drops serviceHolder.
      Audio629637.this.serviceHolder = null;
    }
  };

  // Toggles the current time label on and off while playback is paused
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Audio629637.this.currentTimeView != null) {
        // The label alternates each tick. INVISIBLE keeps its space so the row does not shift.
        if (Audio629637.this.timeBlinkVisible) {
          Audio629637.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio629637.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The phase flips after each tick. Starting from false, the first tick hides the label,
        // the second shows it, and so on, until stopBlink forces it visible.
        Audio629637.this.timeBlinkVisible = !Audio629637.this.timeBlinkVisible;
      }
    }
  });

  /**
   * Progress loop started by refreshPlaybackUi. Each run copies the service position to the seek
   * bar and label, then reposts itself one second later only while the service is playing, so the
   * loop ends on its own after pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (Audio629637.this.audioService != null) {
        if (Audio629637.this.seekBar != null) {
          int position = Audio629637.this.audioService.getPosition();
          // -1 marks a position the service cannot report; the label then falls back to 0:00.
          if (position != -1) {
            Audio629637.this.seekBar.setProgress(position);
            Audio629637.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio629637.this.seekBar.setProgress(position);
            Audio629637.this.setCurrentTimeText("0:00");
          }
          if (Audio629637.this.audioService.isPlaying()) {
            Audio629637.this.seekBar.postDelayed(Audio629637.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share line for one track as title, then artist, album and year in parentheses with
   * missing parts left out, then the URI when the item is shareable. With title "T", no artist,
   * album "B", year "1999" and a shareable URI u, the text is "T (B, 1999) u". With no artist and
   * no album but year "2001" it is "T (2001)". A track with no title shares its bare URI whether
   * or not it is shareable. The result is always passed through the listening_to format string.
   */
  private String buildShareText(AudioItem item) {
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
        // The parenthesised part is added only when at least one of artist, album or year is
        // present; with none, the bare title is kept.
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
        // Shareable items get a space and their URI after the title text; other items share the
        // title alone.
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
   * Last step before setting a sound. It stores the request so it survives the prompts, then
   * either asks for storage write permission (directly, or after a rationale dialog) or, when
   * already granted, runs setAsSound at once. Request codes 1, 2 and 3 map to sound types 1, 2 and
   * 4, so alarm is request 3 but type 4. A requested permission comes back in
   * onRequestPermissionsResult, which does the same mapping.
   */
  private void setSoundWithPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale is due, the request is only made if the user presses OK
      // in the confirm dialog; Cancel or dismissing clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio629637.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio629637.this.pendingRequestCode);
                return;
              default:
                Audio629637.this.pendingRequestCode = -1;
                Audio629637.this.pendingItemIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio629637.this.pendingRequestCode = -1;
            Audio629637.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode) {
      case 1:
        setAsSound(itemIndex, 1);
        break;
      case 2:
        setAsSound(itemIndex, 2);
        break;
      case 3:
        setAsSound(itemIndex, 4);
        break;
      default:
        break;
    }
    // The pending request is cleared only on this immediate path; the prompt paths leave it for
    // the result callbacks.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, accepting a stored copy no
   * older than maxAgeMillis. onCreate passes 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when
   * a track info dialog is being restored. The answer comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.sylavia.songs.Audio629637.PlaylistManager.action.LOAD", null, this,
        Audio629637_PlaylistManager.class);
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629637_playlist.json");
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The check is by reference, so only the instance returned by TrackMetadata.empty() counts as no
   * data.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata data) {
    String shoutcast;
    if (data != null && data != TrackMetadata.empty()) {
      // The platform line separator joins every line of the title and of the station block.
      String separator = System.getProperty("line.separator");
      // A non-empty stream song title is added after a blank line, e.g. item title "Radio X" and
      // song "Tune" give "Radio X", an empty line, then "Tune".
      this.trackInfoTitle = data.getSongTitle().length() > 0
          ? item.title + separator + separator + data.getSongTitle() : item.title;
      // Builds the five-line station block: status (online for any non-zero status, offline for
      // 0), current and unique listeners, peak listeners, maximum listeners and bitrate, each
      // through its own format string.
      shoutcast = new StringBuilder()
          .append(getString(data.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate)))
          .toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are always blanked here, so onPrepareDialog hides those three
    // sections; only title, station block and description can appear.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called when a fetch finishes. It clears the task and pending item at once, then posts the
   * dialog swap to the handler: the progress dialog 3 is removed, the fields are filled, scrolling
   * is reset to the top, and dialog 2 is shown, which makes onPrepareDialog fill its views.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata data) {
    this.trackInfoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio629637.this.removeDialog(3);
          Audio629637.this.fillTrackInfo(item, data);
          Audio629637.this.trackInfoScrollY = 0;
          Audio629637.this.showingTrackInfo = true;
          Audio629637.this.showDialog(2);
          Audio629637.this.isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL restores the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
   * icon in the active tint; any other value falls to the default branch, which resets the icon
   * and tints it inactive itself.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.inactiveColor;
          break;
        case SHUFFLE:
          color = this.activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to both this screen's playlist and the one inside the service,
   * reshuffling each when turning shuffle on, then updates the icon, stores the mode and shows the
   * message if one is given. The service's playlist is shuffled only when there is no local
   * playlist or hasSameTracks reports it differs from the local one, so a list already shuffled
   * just above is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE by enum name; readSavedShuffleMode reads it back with
        // valueOf. commit writes synchronously before the toast appears.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
   * active tint, ALL_TRACKS the plain icon in the active tint; other values take the default
   * branch and return early.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.activeColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the repeat mode to the service and to this screen's playlist, updates the icon, stores
   * the mode under REPEAT_MODE by name and shows the message if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, so callers tell OK from Cancel by comparing the which
   * argument with BUTTON_POSITIVE; back or tapping outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only while playing this screen's own playlist. Exactly one of play and pause is
   * visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    // Buttons are found once and kept in fields; onCreate usually fills them first.
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
   * True only with a bound cache service and a non-empty file name whose path, as reported by the
   * cache service, exists on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return this.cacheService != null && fileName != null && fileName.length() > 0
        && new File(this.cacheService.getItemPath(fileName)).exists();
  }

  /**
   * True when url is non-null and differs from the last stream URL that failed; a null url counts
   * as not new.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(this.lastFailedUrl);
  }

  /**
   * First step of setting a sound on devices that need the write-settings grant. After the user
   * confirms, it opens the system screen for this package with request code 50; onActivityResult
   * checks the grant again and, if given, continues into setSoundWithPermission. Cancelling at any
   * point clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.sylavia.songs"));
            Audio629637.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio629637.this.pendingRequestCode = -1;
            Audio629637.this.pendingItemIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio629637.this.pendingRequestCode = -1;
        Audio629637.this.pendingItemIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service and a new playlist. With no playlist in the service, the
    // new one is simply handed over.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verify();
        // When the service's playlist no longer matches this screen's current one, the current
        // track is carried over only if it isSameAs the new one; a service on an unrelated
        // playlist keeps its own and returns here untouched.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only when it is set and still points at the item
          // being played. Otherwise the item is searched in the new list, first as an item and
          // then by URI; e.g. a track that moved from index 3 to 5 is found at 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one past the end leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's player state so list rows keep showing playing
        // or paused.
        newPlaylist.playerState = this.audioService.getPlayerState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null messages are ignored.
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
   * Sets both control tints and applies them to every control view. A colour of -1 means derive
   * the active tint from the toolbar theme's text colour; if that theme attribute is missing too,
   * activeColor keeps its previous value. The inactive tint starts equal to the active one and is
   * replaced by the theme's inactive variant when the theme exists.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeRes));
      }
    } else {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), this.activeColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the inactive tint; updateModeIndicators later switches them to
    // the active tint when their mode is on.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.activeColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and a ringtone is not being set on a device without telephony; the
   * first failure shows a toast and stops. Otherwise SetRingtoneService is started with the item,
   * the playlist folder and the sound type, whose outcome is broadcast back to
   * SetRingtoneReceiver.
   */
  private void setAsSound(int itemIndex, int soundType) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only type 1, the ringtone, is refused on devices without telephony; notification and
          // alarm sounds still proceed.
          if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks up the total time label once and keeps it; a missing view is skipped silently.
   */
  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Makes index current in this screen's playlist, then, if the adapter has a row there and a
   * service exists, hands the playlist over and sends a PLAY intent with that index. Without a
   * service nothing is sent, but the local index has already moved. If the service is not yet
   * bound it binds with the same intent, and onServiceConnected refreshes the controls; otherwise
   * they refresh at once.
   */
  private void playTrackAt(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes refreshPlaybackUi look it up again and write the new
      // now-playing text instead of keeping the old title.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.bindRequested = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Takes the sound type, not the request code: 1 is ringtone, 2 notification sound, 4 alarm
   * sound. Any other value, including request code 3, throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
    }
    return getString(resId);
  }

  /**
   * statusText is recorded even when the label view is missing, so the text is still saved with
   * the instance state.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Asks the playlist manager to expand the playlist from the resource arrays and save the result.
   * A template playlist with the path, current modes and this class name as id is stored with the
   * manager before the service is started. Completion arrives as PLAYLIST_EXPANDED, or ERROR with
   * ERROR_EXPANDING, and both stop the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.sylavia.songs.Audio629637.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio629637_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio629637/playlist_1075329_794668_629637";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio629637_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629637_track_files);
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629637_track_titles);
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio629637_track_descriptions);
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio629637_track_types);
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629637_playlist.json");
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position. If a playlist and a service are both present, any pending auto-play
   * runs under the same stopped-or-paused-elsewhere rule as the service connection.
   */
  private void refreshAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
          R.layout.audio_list_row_audio629637));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if (this.playlist != null && this.audioService != null) {
      // A track from the launching intent takes priority over the plain autoPlayPending request;
      // either way autoPlayPending is cleared at the end.
      if (this.autoPlayTrackIndex >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrackAt(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * The file name is fixed rather than derived from this class, so any screen opening the same
   * name shares the stored shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored mode wins. readSavedRepeatMode returns OFF when the key is absent, so the playlist
   * and service fallbacks only apply when it returns null, which happens only without a
   * preferences object.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = readSavedRepeatMode();
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: stored mode first, SEQUENTIAL when the key is absent, playlist or
   * service only without a preferences object.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
   * constant.
   */
  private Playlist.RepeatMode readSavedRepeatMode() {
    SharedPreferences preferences = getPrefs();
    return preferences != null
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not the name of a ShuffleMode
   * constant.
   */
  private Playlist.ShuffleMode readSavedShuffleMode() {
    SharedPreferences preferences = getPrefs();
    return preferences != null
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  private void restoreListPosition() {
    // getPreferences is private to this activity class, unlike the shared file used for the
    // modes.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to the top of the list when nothing was saved.
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Saves the first fully visible row, the player state name and the current track index in this
   * activity's own preferences; it does nothing before the layout manager exists.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, e.g. a single tall row; the top of the list is stored
      // instead.
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Resets the bar and the current time label to zero; the total time label is left as it is.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The gate for most UI updates: true only when a service is bound and its playlist isSameAs this
   * screen's.
   */
  private boolean isPlayingCurrentPlaylist() {
    return this.audioService != null && this.playlist != null
        && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Below API 23 the write-settings grant is given at install time, so this reports true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as a device
   * without telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startBlink() {
    if (this.blinkController != null) {
      this.blinkController.start();
    }
  }

  /**
   * Compares with the "mounted" state string, the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * With a menu item present the refresh action is expanded now and nothing is left pending;
   * without one, refreshAnimating stays true so onCreateOptionsMenu expands it once the menu is
   * built.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.refreshAnimating = pending;
  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshAnimating = false;
  }

  /**
   * Looks up the seek bar again on every call. When the service plays this playlist, the bar is
   * enabled and set from the service's duration and position, the title is filled if still empty
   * or showing no_track, the one-second progress loop starts while playing, and user drags seek
   * the player. Otherwise the controls are reset to an idle no_track state and the list rows are
   * redrawn.
   */
  private void refreshPlaybackUi() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null || this.statusText == null
              || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String timeText;
          if (position != -1) {
            this.seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = this.audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags act: they seek the player when this playlist is still the one
            // playing, and the label follows the thumb either way.
            if (fromUser && Audio629637.this.audioService != null) {
              if (Audio629637.this.isPlayingCurrentPlaylist()) {
                Audio629637.this.audioService.seekTo(progress);
              }
              Audio629637.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The current playlist is stored with the manager before the SAVE intent is sent; the
   * PLAYLIST_SAVED broadcast that follows is not acted on by PlaylistManagerReceiver.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.sylavia.songs.Audio629637.PlaylistManager.action.SAVE", null, this,
        Audio629637_PlaylistManager.class);
    intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629637_playlist.json");
    Audio629637_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Reads each mode through the stored-first fallback chain and repaints both icons.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Stopping also forces the label visible, so it is not left hidden mid-blink. Without a current
   * time view nothing is stopped.
   */
  private void stopBlink() {
    if (this.blinkController != null && this.currentTimeView != null) {
      this.blinkController.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id selects the action and its item id carries the track index;
   * onContextItemSelected reads both. Group 6 is track info, 1 ringtone, 2 notification sound, 3
   * alarm sound and 4 share. Track info is offered only when the item exists, and ringtone only on
   * devices with telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio629637_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared static checker with the "material" key.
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
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
   * grant is now present and a request is pending, setSoundWithPermission continues with the
   * storage permission; if not, the pending request is dropped. super is called for every code.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
          setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play hands this playlist to the service and sends PLAY with its
   * current index (0 without a playlist) and player type 0. Pause and stop send their intents.
   * Previous and next go to the service when it plays this playlist; otherwise only the local
   * cursor moves and the rows redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
   * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX",
              this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          // isPlayingCurrentPlaylist has already confirmed audioService is non-null here.
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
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
  }

  /**
   * The group id picks the action and the item id is the track index. Groups 1 to 3 first ensure
   * the write-settings grant, 4 shares, 6 opens track info, 11 to 13 and 19 manage cached
   * downloads, 14 and 15 play, 16 and 17 pause or stop, 18 rewinds. Unknown groups and item id -1
   * go to super; every handled group reports true even when its checks fail.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Storing the item and showing dialog 3 makes onPrepareDialog start the fetch; showTrackInfo
    // later swaps in the result.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          this.pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (this.ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (this.notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (this.alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (this.shareMenuEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              String text = buildShareText(item);
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, ColorHelper.getColorName(this, this.sourceId)) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Downloads a cacheable, non-live track and plays it afterwards: a PLAY intent for that
      // index, with playlist id, manager action prefix, title and a pending load intent so the
      // playlist can be reloaded, is wrapped in a PendingIntent and handed to the cache download.
      // Separate IdGenerator request codes keep the two PendingIntents from being matched to each
      // other.
      case 11:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX",
                Audio629637_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
            }
            Intent loadIntent = Audio629637_PlaylistManager.createLoadIntent(this, "Audio629637_playlist.json");
            playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise the same download goes as a
              // DOWNLOAD intent with the auto-play flag and intent.
              if (this.cacheService != null) {
                this.cacheService.download(item.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Queues the download without playing afterwards, directly or through a DOWNLOAD intent with
      // AUTOPLAY false.
      case 12:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
            if (this.cacheService == null) {
              Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              this.cacheService.enqueueDownload(item.uri);
            }
          }
        }
        break;
      case 13:
        // Cancelling a download needs the bound cache service; without it the choice has no
        // effect.
        if (this.playlist != null && this.cacheService != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.cacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service is playing.
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if (this.audioService != null && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Rewinds a track to the start. For the current track of this playlist the player seeks to 0
      // and the cache position is reset; for any other track only the stored cache position is
      // reset, which needs the cache service. The rows redraw only if something changed.
      case 18:
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (this.cacheService != null) {
            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Deletes the cached copy, directly or through a DELETE intent when the cache service is
        // not bound.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            if (this.cacheService == null) {
              Intent deleteIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            } else {
              this.cacheService.deleteItem(item.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Sets up the screen in order: inflate the controls stub, wire the buttons, prepare the list,
   * restore saved dialog and title state, read the auto-play track, then get a playlist. If the
   * manager is not already loading, an expandable playlist is loaded through it and any other is
   * built from the resource arrays at once. If it is loading, for example after a rotation, no new
   * request is sent and only the refresh animation is resumed while expanding. Volume keys, the ad
   * banner, rotation and theme tints come last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio629637_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own root id rather than the stub's.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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
    if (this.sourceId == -1) {
      // Replaces the -1 default with the accent colour, used for the share fallback text.
      this.sourceId = ColorHelper.getAccentColor(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running when state was saved counts as pending track info, which changes
      // the load age below.
      if (this.pendingItem != null) {
        trackInfoPending = true;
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
        setTrackTitle(this.statusText);
      }
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Only a fresh launch reads the auto-play extra, so recreating the activity after rotation
      // does not start the track again.
      this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    if (!Audio629637_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629637_track_types,
          R.array.Audio629637_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // While no track info is open or pending the manager may use a stored copy up to one day
        // old; otherwise 0 is passed.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio629637/playlist_1075329_794668_629637";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio629637_track_files,
            R.array.Audio629637_track_titles, R.array.Audio629637_track_descriptions, R.array.Audio629637_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.id = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      // On recreation the restored flags are kept; only a fresh start computes them from the
      // resource arrays.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio629637_track_types, R.array.Audio629637_track_files);
      }
      if (Audio629637_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * Builds the two managed dialogs. Id 2 is the track info dialog, whose OK and cancel both clear
   * showingTrackInfo. Id 3 is the indeterminate progress dialog for a fetch; cancelling it cancels
   * the task and removes the dialog, so the next showDialog(3) builds a new one and
   * onPrepareDialog starts a new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
            .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            Audio629637.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio629637.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (Audio629637.this.trackInfoTask != null) {
              Audio629637.this.trackInfoTask.cancel(true);
              Audio629637.this.trackInfoTask = null;
              Audio629637.this.pendingItem = null;
              Audio629637.this.removeDialog(3);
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
   * Builds the options menu. Share is always shown in the bar or removed, and refresh is kept only
   * for expandable playlists. A refresh animation requested before the menu existed is started now
   * that refreshMenuItem is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch and drops the service reference before the activity goes away.
   */
  @Override
  public void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Options menu actions. Refresh saves the scroll position, then asks the manager to expand the
   * playlist again. Share prefers the service's now-playing text (unless it is no_track) plus the
   * current URI when shareable, falls back to this playlist's current item, and finally to the
   * colour name text. Repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        // Jumping to the current track only shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String text = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = buildShareText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, ColorHelper.getColorName(this, this.sourceId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saves the scroll position and player state each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    this.configChanging = false;
  }

  /**
   * Runs before each showing of a managed dialog. For id 2 it fills the title, then shows or hides
   * the artist, album, year, station and description sections depending on whether each string is
   * non-empty. For id 3 it starts the metadata fetch for pendingItem, or removes the dialog when
   * nothing is pending.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (heading, divider line, text) is shown together or hidden
        // together. Hidden sections are GONE, so they take no space.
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
        } else {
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
        } else {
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
        } else {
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
        } else {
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
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out its text; before
              // layout the view has no height to scroll within.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio629637.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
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
    } else if (id == 3) {
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // Live streams fetch station metadata, unless the URL is the last one that failed, in
        // which case the dialog opens at once with empty data.
        if (item.source.isLiveStream()) {
          if (isNewUrl(item.uri)) {
            this.pendingItem = item;
            MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
              @Override
              public void onMetadataLoaded(TrackMetadata data) {
                Audio629637.this.showTrackInfo(item, data);
              }

              @Override
              public void onError(String html, int code) {
                // Only a page that does not parse (-1) or an HTTP error (-3) is kept in
                // lastFailedUrl; no answer (-2) is not.
                if (code == -3 || code == -1) {
                  Audio629637.this.lastFailedUrl = html;
                }
              }
            });
            this.trackInfoTask = streamTask;
            // The stream task reports back through onMetadataLoaded, which calls showTrackInfo to
            // swap dialogs.
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        this.pendingItem = item;
        // The same listener serves both the asset task and the remote task.
        TrackInfoCallback listener = new Audio629637$17(this, item);
        if (item.isAsset()) {
          AssetInfoTask fileTask = new AssetInfoTask(listener);
          this.trackInfoTask = fileTask;
          try {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset paths are joined to the playlist folder, e.g. folder "music" and uri "a.mp3"
            // give "music/a.mp3"; a null or empty folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio629637.this.removeDialog(3);
                  Audio629637.this.showTrackInfo(item, TrackMetadata.empty());
                }
              });
            }
          }
          return;
        }
        // Any track that is neither a live stream nor an asset is fetched by URI with
        // RemoteInfoTask.
        RemoteInfoTask pathTask = new RemoteInfoTask(listener);
        this.trackInfoTask = pathTask;
        pathTask.execute(new String[] { item.uri });
        return;
      }
      // Dialog 3 shown with nothing pending, as can happen after recreation, is removed again on
      // the handler.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio629637.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries matching the current modes; any repeat mode other than ONE_TRACK
   * and ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
   * Result of the storage permission prompt from setSoundWithPermission. Request codes 1, 2 and 3
   * map to sound types 1, 2 and 4; a denial or an empty result array does nothing. The pending
   * request is cleared for every code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingItemIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingItemIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingItemIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * For expandable playlists, returning to the screen refreshes ads and acts on the manager's last
   * status: EXPANDED expands again and SAVED reloads with a one-day age. Other statuses do nothing
   * here.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio629637_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called only when the activity is being recreated for a configuration change, so the flag
    // marks that case until the next onPause.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes every key that onCreate reads back. The dialog scroll offset is taken from the live
   * view only while the info dialog is showing; otherwise the last stored offset is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastFailedUrl);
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
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player service unless bound or already binding, using a START intent with player
   * type 0. Each receiver is registered only when its field is null, matching the unregister and
   * reset in onStop. The controls are refreshed right away; the service values arrive later
   * through onServiceConnected.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
      filter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
      filter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
      filter.addAction("com.sylavia.songs.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.sylavia.songs.Audio629637.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Mirrors onStart. An expandable playlist is saved unless the manager is already saving, the
   * cache pass is cancelled, the service is unbound if bound or binding, all three receivers are
   * unregistered and cleared, the blink stops, and cached views are dropped so the next start
   * looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio629637_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    stopBlink();
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A background of -1 leaves the control colour as it is. The foreground goes to
   * applyThemeColors, where -1 means derive tints from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
   * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED replace this
   * screen's playlist with the manager's, reapply the stored modes, sync the service, rebuild the
   * list and repaint the indicators. NOT_LOADED starts an expansion instead. ERROR with status
   * ERROR_EXPANDING stops the refresh animation, and PLAYLIST_SAVED causes no change.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean attachToService = true;
      if ("com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: attach only when a service exists and either
        // has no playlist or plays one that isSameAs the old local playlist. A service on some
        // other playlist keeps it.
        if (Audio629637.this.audioService == null || Audio629637.this.audioService.getPlaylist() != null
            && !Audio629637.this.audioService.getPlaylist().isSameAs(Audio629637.this.playlist)) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Audio629637.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio629637.this.getShuffleMode();
        Playlist loadedPlaylist = Audio629637_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          Audio629637.this.playlist = loadedPlaylist;
          Audio629637.this.playlist.repeatMode = repeatMode;
          Audio629637.this.playlist.shuffleMode = shuffleMode;
          Audio629637.this.syncServicePlaylist(Audio629637.this.playlist);
          Audio629637.this.refreshAdapter();
          Audio629637.this.updateModeIndicators();
          // A freshly loaded playlist is saved straight back through the manager.
          Audio629637.this.savePlaylist();
          if (attachToService) {
            Audio629637.this.audioService.setPlaylist(Audio629637.this.playlist);
            Audio629637.this.audioService.startIndex = 0;
          }
          Audio629637.this.refreshPlaybackUi();
          // A player paused on the newly attached playlist restarts the blinking time label.
          if (Audio629637.this.audioService != null && Audio629637.this.isPlayingCurrentPlaylist()
              && Audio629637.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            Audio629637.this.startBlink();
          }
        }
        return;
      }
      if ("com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio629637.this.expandPlaylist();
        return;
      }
      if ("com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio629637.this.audioService == null || Audio629637.this.audioService.getPlaylist() != null
            && !Audio629637.this.audioService.getPlaylist().isSameAs(Audio629637.this.playlist)) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Audio629637.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio629637.this.getShuffleMode();
        Playlist loadedPlaylist = Audio629637_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          Audio629637.this.playlist = loadedPlaylist;
          Audio629637.this.playlist.repeatMode = repeatMode;
          Audio629637.this.playlist.shuffleMode = shuffleMode;
          Audio629637.this.syncServicePlaylist(Audio629637.this.playlist);
          Audio629637.this.refreshAdapter();
          Audio629637.this.updateModeIndicators();
          if (attachToService) {
            Audio629637.this.audioService.setPlaylist(Audio629637.this.playlist);
            Audio629637.this.audioService.startIndex = 0;
          }
        }
        // The refresh animation stops even when the manager had no playlist to return.
        Audio629637.this.stopRefreshAnimation();
        return;
      }
      if (!"com.sylavia.songs.Audio629637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.sylavia.songs.Audio629637.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              Audio629637.this.stopRefreshAnimation();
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
   * Mirrors player broadcasts into the controls, but only while the service plays this screen's
   * playlist; other broadcasts are ignored. STATE_CHANGED updates buttons, blink and title and
   * redraws the rows, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
   * ERROR shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Audio629637.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.sylavia.songs.extra.STATE");
        intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant; a missing or unknown value makes
        // valueOf throw.
        switch (AudioService.PlayerState.valueOf(state)) {
          case Preparing:
            if (Audio629637.this.audioService != null) {
              Audio629637.this.setTrackTitle(Audio629637.this.audioService.getNowPlayingText());
            }
            Audio629637.this.updatePlayPauseButtons(true);
            Audio629637.this.stopBlink();
            if (Audio629637.this.seekBar != null) {
              Audio629637.this.seekBar.setProgress(0);
            }
            Audio629637.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Audio629637.this.resetProgress();
            Audio629637.this.updatePlayPauseButtons(false);
            Audio629637.this.stopBlink();
            // A stopped player blanks the title unless it already shows no_track.
            if (Audio629637.this.statusText != null
                && !Audio629637.this.statusText.equals(Audio629637.this.getString(R.string.no_track))) {
              Audio629637.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio629637.this.refreshPlaybackUi();
            Audio629637.this.updatePlayPauseButtons(true);
            Audio629637.this.stopBlink();
            break;
          case Paused:
            Audio629637.this.updatePlayPauseButtons(false);
            // Paused shows the play button and blinks the time label until playback resumes or
            // stops.
            Audio629637.this.startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = Audio629637.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio629637.this.seekBar != null) {
          int position = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
          Audio629637.this.seekBar.setProgress(position);
          Audio629637.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked while the player is stopped and
        // the title already shows something other than no_track, matching the Stopped case above.
        if (text != null && text.length() != 0) {
          if (Audio629637.this.audioService != null
              && Audio629637.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
              && Audio629637.this.statusText != null
              && !Audio629637.this.statusText.equals(Audio629637.this.getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = Audio629637.this.getString(R.string.no_track);
        }
        Audio629637.this.setTrackTitle(text);
        return;
      }
      if (!"com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)
          && "com.sylavia.songs.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio629637.this.setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist and services are read; it must be set before execute.
     */
    Audio629637 activity;

    /**
     * Runs two passes over the playlist depending on whether the player service is bound, and
     * returns whether any cache record changed. isCancelled is checked before each track, so
     * cancelling in onStop ends the loop early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && this.activity.cacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();
        if (this.activity.audioService != null) {
          boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, a placeholder item stands in for the current
          // one in the isSameAs comparisons below.
          AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (this.activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // A record with pinned set loses its flag when caching is off or its file is gone.
                if (cacheItem.pinned) {
                  if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads are re-enqueued only when auto-download is on, and only for
                // remote tracks that are not live streams.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.source.isLiveStream()) {
                    this.activity.cacheService.enqueueDownload(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrent)) {
                  this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track of this playlist then takes the player's state: STREAMING or
              // PLAYING while playing, PAUSED while paused; a stopped player leaves the record as
              // set above.
              if (playingThisPlaylist && isCurrent) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a player only the file reconciliation runs; records that are already
          // consistent are skipped with continue and do not count as changes.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = this.activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (this.activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.pinned) {
                  if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when the pass finished without cancellation and reported a change.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
