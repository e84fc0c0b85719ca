/*
 * Shows one audio playlist in a RecyclerView above play, pause, previous, next, shuffle and repeat
 * controls, driving playback through the bound AudioService and mirroring its state in the seek
 * bar, times and title. The list is built from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio629642_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver. AudioServiceReceiver acts only while the player holds this list.
 * Context menu groups set sounds after permission checks, share, run cache actions or fetch track
 * details into managed dialogs 3 and 2. onStart binds and registers receivers, and onStop reverses
 * both and saves an expandable list.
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

public class Audio629642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Swatch color last reported by onToolbarSwatchReady and painted on the music_controls bar; it
     * is only replaced when a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string to decide whether the title may be overwritten by the player's now-playing
     * text or blanked on stop.
     */
    private String statusText;
    /**
     * Player service taken from the binder in playerConnection; null before the connection arrives
     * and after onDestroy, which is why its uses are guarded.
     */
    private AudioService service;
    /**
     * Registered with the local broadcast manager in onStart and unregistered, then nulled, in
     * onStop; the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service from cacheConnection. While it is null, the download and delete context
     * actions fall back to starting AudioCacheService with DOWNLOAD or DELETE intents instead of
     * calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels and drops it so it stops walking
     * the list once the screen is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the details dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text, saved as "TrackInfoScrollY" and reapplied after the
     * description is laid out; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text the details dialog shows; a null or empty value hides that section. The values live in
     * fields and the saved bundle so the dialog can be filled again after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a lookup is under way; it is saved as
     * "GettingTrackInfo", and onCreate uses its presence to load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. Callbacks check it for null to drop results that arrive after the
     * progress dialog was cancelled, and onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -3 or -1; hasNewHtml then
     * skips a second fetch for that uri and empty metadata is shown instead. Volatile so a write
     * made on another thread is visible on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it turns on
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu is not built yet or has no refresh entry;
     * showRefreshProgress expands its action view only when it is present.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed, so onCreateOptionsMenu can start
     * the progress once the item is created; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is open; the dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist on screen. After onServiceConnected adopts the service's copy it is the same object
     * as the player's list, so changes to its index or modes reach the player directly.
     */
    private Playlist playlist;
    private CacheBinding cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource passed to ColorHelper.getColorName to build the share text when no track text is
     * available; it holds -1 until onCreate fills it from ColorHelper.getAccentColor.
     */
    int labelRes = -1;
    /**
     * Sound request waiting for a permission answer: the request type 1, 2 or 3 from the context
     * menu groups and the track index, with -1 meaning none. Both are set before a permission flow
     * and reset when it ends or is refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active icons and text (primaryColor) and for inactive indicators (secondaryColor);
     * applyThemeColors replaces both, starting from onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested is true from the bindService call until onStop, so onStart does not bind again
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the toolbar
     * share action; the shown code keeps them true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase of the current time label: true while the label is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog removal and display from
     * lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state. Whichever of onServiceConnected or refreshList first sees both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection. On connect it stores the service, refreshes the controls and reconciles
     * playlists: an equal, non-empty service list replaces the local one, a missing or empty
     * service list receives the local one, and an unrelated service list keeps playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceReference yields the
            // AudioService instance, and the following steps check that result for null.
            Audio629642.this.service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio629642.this.serviceBound = true;
            // Runs before the playlist reconciliation; while the player holds another list or
            // none, it shows the idle state with no_track and 0:00.
            Audio629642.this.updateSeekBar();
            // Connecting while this playlist is paused starts the blinking time label.
            if (Audio629642.this.service != null && Audio629642.this.isPlayingThisPlaylist()
                    && Audio629642.this.service.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio629642.this.startTitleBlink();
            }
            if (Audio629642.this.playlist != null && Audio629642.this.service != null) {
                final Playlist servicePlaylist = Audio629642.this.service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes both sides share one instance, so the
                    // rows show the player's current index and state.
                    if (Audio629642.this.playlist.isSameAs(servicePlaylist)) {
                        Audio629642.this.playlist = servicePlaylist;
                        Audio629642.this.service.startIndex = 0;
                        Audio629642.this.service.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio629642.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The player has no tracks, so it receives this playlist without starting
                    // playback.
                    Audio629642.this.service.setPlaylist(Audio629642.this.playlist);
                    Audio629642.this.service.startIndex = 0;
                    Audio629642.this.service.setAutoStart(false);
                }
                // Example: launched with AutoPlayTrack 2 while the player is stopped, or paused on
                // another list, plays track 2; if it is paused on this list nothing starts. Either
                // way the request is consumed so a later connection does not replay it.
                if (Audio629642.this.autoPlayTrack >= 0) {
                    final boolean sameAs = Audio629642.this.playlist.isSameAs(Audio629642.this.service.getPlaylist());
                    if (Audio629642.this.service.isStopped() || (Audio629642.this.service.isPaused() && !sameAs)) {
                        Audio629642.this.playTrack(Audio629642.this.autoPlayTrack);
                    }
                    Audio629642.this.autoPlayTrack = -1;
                    Audio629642.this.autoPlayPending = false;
                } else if (Audio629642.this.autoPlayPending) {
                    Audio629642.this.playTrack(0);
                    Audio629642.this.autoPlayPending = false;
                }
            }
            // getShuffleMode and getRepeatMode can fall back to the service, so the indicators are
            // refreshed once it is known.
            Audio629642.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            Audio629642.this.serviceBound = false;
        }
    };

    /**
     * Cache connection: once bound, the cache service selects "audio_cache.dat" and then preloads
     * "Audio629642_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio629642.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio629642.this.cacheServiceBound = true;
            Audio629642.this.cacheService.selectCache("audio_cache.dat");
            Audio629642.this.cacheService.preload("Audio629642_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio629642.this.cacheServiceBound = false;
            // The observer belongs to the cache connection, so it is dropped with it.
            Audio629642.this.cacheObserver = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // setCurrentTime looks the label up lazily, so it can still be null before the first
            // time update.
            if (Audio629642.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the control row does not shift while the
                // time flashes.
                Audio629642.this.currentTimeView.setVisibility(Audio629642.this.timeHidden ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after every tick, so successive ticks alternate hidden and shown.
                Audio629642.this.timeHidden = !Audio629642.this.timeHidden;
            }
        }
    });

    /**
     * Progress poll: reads the player position, moves the seek bar and time label, and reschedules
     * itself every 1000 ms while playing. It ends when playback stops or seekBar is null, which
     * onStop arranges.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio629642.this.service != null) {
                if (Audio629642.this.seekBar != null) {
                    final int position = Audio629642.this.service.getPosition();
                    // -1 is the player's no-position value; the label then shows 0:00.
                    if (position != -1) {
                        Audio629642.this.seekBar.setProgress(position);
                        Audio629642.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio629642.this.seekBar.setProgress(position);
                        Audio629642.this.setCurrentTime("0:00");
                    }
                    // Rescheduling goes through the seek bar, so the next tick runs on that view's
                    // message queue.
                    if (Audio629642.this.service.isPlaying()) {
                        Audio629642.this.seekBar.postDelayed(Audio629642.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return Audio629642.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int trackColor) {
        // -1 means no swatch color; the control bar then keeps its background, but trackColor is
        // still applied below.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // A trackColor of -1 makes applyThemeColors resolve the text color from the toolbar theme
        // instead.
        this.applyThemeColors(trackColor);
    }

    /**
     * Builds the share sentence for an item. With a title it yields the title followed by the
     * non-empty artist, album and year in parentheses, plus the uri for shareable items; without a
     * title it uses the uri alone, and a null item gives an empty name. The name is then formatted
     * into listening_to.
     */
    private String getListeningText(final AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "Hits", year "1999" gives "Song (Hits,
                // 1999)"; with no artist, album or year the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    title = withDetails + ")";
                }
                trackName = title;
                // Shareable items get their uri after the title, separated by one space, e.g.
                // "Song (Hits)" then a space then the uri.
                if (audioItem.isShareable()) {
                    String prefix = title;
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }
                    trackName = prefix + audioItem.uri;
                }
            }
            else {
                // Without a title the uri alone is used, whether or not the item is shareable; a
                // null or empty uri leaves the name empty.
                final String uri = audioItem.uri;
                trackName = "";
                if (uri != null) {
                    trackName = "";
                    if (uri.length() > 0) {
                        trackName = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { trackName });
    }

    /**
     * Builds the toolbar menu: Share stays on the toolbar with its icon or is removed, and Refresh
     * is kept only when needRefreshAction is set, in which case a progress request made earlier is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps Share on the toolbar rather than in the overflow menu.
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
        if (this.needRefreshAction) {
            // Kept so showRefreshProgress and hideRefreshProgress can expand and collapse its
            // action view later.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            // Cleared so later progress requests are stored in startProgressWhenReady instead of
            // touching a removed item.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Cases that leave handled false, namely both shuffle entries and the repeat entries when
        // there is no playlist, also pass the item on to super.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (this.service != null) {
                    // The stop request is delivered through startService with the player's own
                    // stop action and class.
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // With a player track, the text is the now-playing text unless null, empty or
                // equal to no_track, plus the current item's uri when it is shareable. Otherwise
                // the playlist's current item is described through getListeningText when an index
                // is set.
                String text = "";
                if (this.service != null && this.service.hasTrack()) {
                    final String currentTitle = this.service.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.service.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                // Empty text is replaced by listening_to built from ColorHelper.getColorName and
                // labelRes, so the shared text is never blank.
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { ColorHelper.getColorName(this, this.labelRes) })
                        : text;
                // Plain-text ACTION_SEND intent started directly, so the system chooses the app
                // that receives it.
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the scroll position first, then asks the playlist manager to expand the list
            // again, which also shows the refresh progress.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the current modes before the menu opens; both
        // lookups read the stored preferences first.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedShuffle = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffle != null) {
                    checkedShuffle.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any other mode map to the off entry.
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem checkedRepeat = repeatSubMenu.findItem(checkedRepeatId);
                if (checkedRepeat != null) {
                    checkedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        // The group id selects the action and every item id is the track index;
        // onContextItemSelected relies on both. Groups: 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share, 6 track info. Invalid indices get no menu at all.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            // The header uses the item's title, and the track info entry is offered only when an
            // item exists at that index.
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, the same condition setAsSound checks again
            // before setting a ringtone.
            if (this.ringtoneMenuEnabled && this.isTelephonyPhone()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Dispatches on the group id, with the item id carrying the track index. Groups 1 to 3 set
        // sounds, 4 shares, 6 shows track info, 11 to 19 run playback and cache actions, and
        // unknown groups go to super. Every handled group returns true even when nothing could be
        // done.
        final int itemId = menuItem.getItemId();
        // -1 is not a track index, so such items are left to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Example: group 1 for track 5 with write-settings access calls
            // setSoundWithPermission(1, 5); without it the pair is stored and the settings screen
            // is offered, and onActivityResult resumes with it.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsThenSet(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsThenSet(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsThenSet(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final String listeningText = this.getListeningText(item);
                            // An empty listening text falls back to listening_to built from
                            // ColorHelper.getColorName and labelRes, the same fallback the toolbar
                            // share uses.
                            final String shareText = listeningText.length() == 0
                                    ? this.getString(R.string.listening_to, new Object[] { ColorHelper.getColorName(this, this.labelRes) })
                                    : listeningText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download then play, only for cacheable items that are not live streams. A
            // PendingIntent to AudioService PLAY carries the track index, player type 0, playlist
            // id, manager prefix, optional title and a nested PendingIntent that reloads
            // "Audio629642_playlist.json"; it is handed to the cache service with the download
            // request.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator code: intents that differ
                        // only in extras and share a request code would match an existing
                        // PendingIntent and keep its old extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629642_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio629642_PlaylistManager.createLoadIntent(this, "Audio629642_playlist.json");
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Without a bound cache service the request goes out as a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT;
                            // otherwise download is called directly with the same PendingIntent.
                            if (this.cacheService == null) {
                                final Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(downloadIntent);
                            }
                            else {
                                this.cacheService.download(item.uri, false, true, pendingPlay);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // Download only, with the same eligibility as group 11 but no play request; a bound
            // cache service queues it through enqueueDownload.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.enqueueDownload(item.uri);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause, and stop below, act only when the selected row is the current track of
                // the list the player holds; otherwise the selection is ignored.
                if (this.service != null && this.playlist != null
                        && this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.service.startIndex = 0;
                    this.service.setAutoStart(false);
                    this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
                break;
            }
            case 17: {
                if (this.service != null && this.playlist != null
                        && this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.service.startIndex = 0;
                    this.service.setAutoStart(false);
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                break;
            }
            case 18: {
                // For the current track of the shared list the player seeks to 0 and the cached
                // size is reset; for any other track only the cached size is reset, which needs
                // the cache service. Rows are redrawn only when something changed.
                if (this.service != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.service.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.service.startIndex = 0;
                        this.service.setAutoStart(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent deleteIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteItem(item.uri);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // trackInfoItem to start the lookup.
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 comes back from the write-settings screen. Access is checked again instead of
        // relying on resultCode; with access the pending request continues, without it the pending
        // pair is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indices do not name a row and are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        boolean system = true;
        // Writing system settings needs the special grant only from Android M on; on earlier
        // versions the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            system = Settings.System.canWrite(this);
        }
        return system;
    }

    private void requestWriteSettingsThenSet(final int requestType, final int trackIndex) {
        // Stores the pending type and track before asking, so the result of the settings screen
        // can resume them. OK opens the system write-settings screen for this package with request
        // code 50.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    // BUTTON_NEGATIVE and any other answer clear the pending request.
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.sylavia.songs"));
                        Audio629642.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the pending request type sent by setSoundWithPermission, so 1 and 2
        // map to the same sound types and 3 maps to sound type 4. The pending pair is cleared
        // afterwards in every case, unknown codes included.
        switch (requestCode) {
            case 1: {
                // An empty results array means the request was interrupted and counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Pushes the mode to the player and the playlist, updates the indicator, stores it under
        // "REPEAT_MODE" with a synchronous commit, and shows the message if one is given.
        if (this.service != null) {
            this.service.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref returns a mode whenever the preferences object exists, defaulting to OFF,
        // so the playlist and service fallbacks apply only if getPrefs returns null.
        Playlist.RepeatMode repeatMode = this.loadRepeatPref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.service != null) {
                repeatMode = this.service.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The mode is set on the local list first and then on the player's list; this method calls
        // shuffle only for SHUFFLE, then stores the mode under "PLAYLIST_MODE" and updates the
        // indicator.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service playlist holding the same tracks as the activity's is not shuffled a second
            // time here; only a different one gets its own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode: stored preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = this.loadShufflePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.service != null) {
                shuffleMode = this.service.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void updateModeIndicators() {
        // Called after the service connects and after a new playlist arrives, when the mode
        // sources may have changed.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, AdManager.refresh runs and the manager's saved status decides:
        // EXPANDED expands again, SAVED reloads the file with a 24-hour limit, and other statuses
        // leave the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio629642_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    private boolean isTelephonyPhone() {
        // "phone" is Context.TELEPHONY_SERVICE.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A null manager is counted as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED, so only fully mounted external storage counts.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void setSoundWithPermission(final int pendingRequestType, final int pendingTrackIndex) {
        // Ensures WRITE_EXTERNAL_STORAGE before setAsSound. Without it a rationale dialog or a
        // direct request follows, using the request type as request code so
        // onRequestPermissionsResult can tell the sound type; with it the sound is set at once and
        // the pending pair cleared.
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio629642.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio629642.this.pendingRequestType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio629642.this.pendingRequestType = -1;
                                Audio629642.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio629642.this.pendingRequestType = -1;
                        Audio629642.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
            }
        }
        else {
            // Request type 3 becomes sound type 4 here, as in onRequestPermissionsResult, because
            // getSoundTypeName rejects 3.
            switch (pendingRequestType) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * soundType is 1, 2 or 4. The request needs mounted external storage and a playlist. Live
     * streams cannot be set, and the ringtone type is refused on devices without a phone radio.
     * SetRingtoneService does the work, receiving the item, the playlist folder and the type.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // Checks run in order: storage, playlist, valid item, then the live-stream and
        // ringtone-without-phone refusals, each ending in its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isTelephonyPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int soundType) {
        // Maps sound type 1, 2 or 4 to its display name; any other value, such as request type 3,
        // throws IllegalArgumentException with "Invalid type: 3".
        int nameId;
        switch (soundType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        return this.getString(nameId);
    }

    /**
     * maxAge is the maximum age in milliseconds the saved playlist file may have. Callers pass
     * 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(final long maxAge) {
        // The LOAD request names "Audio629642_playlist.json"; the manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
        // expandPlaylist.
        final Intent intent = new Intent("com.sylavia.songs.Audio629642.PlaylistManager.action.LOAD", null, this, Audio629642_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629642_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Rebuilds the list from resources through the manager: a template playlist with the asset
        // path, current modes and the class name as id is registered as the manager's current
        // playlist before the EXPAND request names the four track arrays and the file.
        final Intent intent = new Intent("com.sylavia.songs.Audio629642.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629642_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio629642/playlist_1075329_794668_629642";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        // The class name is the same id onCreate gives a list built directly from resources.
        playlistExpander.id = this.getClass().getName();
        Audio629642_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629642_track_files);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629642_track_titles);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629642_track_descriptions);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629642_track_types);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629642_playlist.json");
        // SAVE_AFTER_EXPANDING true has the manager save the result, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress is hidden by the PLAYLIST_EXPANDED handler, an ERROR_EXPANDING status or
        // onStop.
        this.showRefreshProgress();
    }

    private void savePlaylist() {
        // The on-screen list is registered as the manager's current playlist before the SAVE
        // request is started.
        final Intent intent = new Intent("com.sylavia.songs.Audio629642.PlaylistManager.action.SAVE", null, this, Audio629642_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629642_playlist.json");
        Audio629642_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the freshly loaded playlist to the player service, keeping the track it is currently on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // The service's position is carried into the newly loaded playlist only when the service
        // holds a different object that is still isSameAs the new list. When the service plays an
        // unrelated list, the method returns without handing anything over, so that playback is
        // left alone.
        if (this.service != null && newPlaylist != null) {
            final Playlist current = this.service.getPlaylist();
            if (current != null) {
                Playlist.verify();
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only if that slot still holds the item the service is
                    // playing. Otherwise the item is looked up in the new list, first by item and
                    // then by uri. Example: the service plays the track at index 3, the reload
                    // moved it to index 5, so indexOf finds 5 and that becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.service.getCurrentItem())) {
                        final AudioItem item = this.service.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 or an index outside the new list leaves
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.service.getPlayerState();
            }
            // Every hand-off of a playlist to the service in this class is followed by setting
            // startIndex to 0; keep the two together.
            this.service.setPlaylist(newPlaylist);
            this.service.startIndex = 0;
        }
    }

    private boolean cachedFileExists(final String path) {
        // Returns false without a bound cache service or for a null or empty path; otherwise
        // checks for a file at the path getItemPath gives. CacheSyncTask calls it from its
        // background work.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Called first so the framework's own state, including managed dialogs, is saved as well.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the details dialog is showing; otherwise onCreate
        // falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        // These values are read back in onCreate, not in onRestoreInstanceState.
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained for a configuration change; onPause clears it.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: onCreateDialog builds each id once and onPrepareDialog runs on every
        // show. Id 2 is the details dialog, whose OK and cancel clear showingTrackInfo; id 3 is
        // the indeterminate progress shown during a lookup.
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads the scroll position from it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // When a task is running, cancelling interrupts it and removes the dialog
                        // so the next showDialog(3) creates it afresh; clearing infoTask also
                        // makes a late result be dropped.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio629642.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Id 3 starts the lookup for trackInfoItem: metadata fetch for live streams, asset reading
        // for packaged files and remote reading otherwise. Id 2 fills the details views from the
        // trackInfo fields.
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.trackInfoItem;
                // With no item to look up, the progress dialog is removed through a post, so the
                // removal runs after the current show call.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio629642.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (item.source.isLiveStream()) {
                    // A uri that last failed with -3 or -1, or a null uri, is not fetched; the
                    // dialog then shows only the title and description.
                    if (this.hasNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final MetadataFetchTask.LoadListener trackMetadataListener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onMetadataLoaded(final TrackMetadata trackMetadata) {
                                Audio629642.this.showTrackInfo(item, trackMetadata);
                            }

                            @Override
                            public void onError(final String html, final int code) {
                                // Only response codes -3 and -1 keep the address in lastBadHtml.
                                if (code == -3 || code == -1) {
                                    Audio629642.this.lastBadHtml = html;
                                }
                            }
                        };
                        // The task runs with the stream uri and reports to the listener; it is
                        // stored so cancelling and onDestroy can stop it.
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(trackMetadataListener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Shared by the asset and remote tasks. A null infoTask means the lookup was
                // cancelled, so the result is dropped.
                final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackDetails info) {
                        if (Audio629642.this.infoTask != null) {
                            Audio629642.this.infoTask = null;
                            Audio629642.this.trackInfoItem = null;
                            // Posted so dialog removal and display happen on the main thread after
                            // the callback returns.
                            Audio629642.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio629642.this.removeDialog(3);
                                    // When there is no info, the progress is removed without
                                    // showing details.
                                    if (info == null) {
                                        return;
                                    }
                                    Audio629642.this.trackInfoTitle = info.title;
                                    Audio629642.this.trackInfoArtist = info.artist;
                                    Audio629642.this.trackInfoAlbum = info.album;
                                    Audio629642.this.trackInfoYear = info.year;
                                    // Non-live tracks have no stream figures; the empty string
                                    // hides that section.
                                    Audio629642.this.trackInfoShoutcast = "";
                                    Audio629642.this.trackInfoDescription = item.description;
                                    Audio629642.this.trackInfoScrollY = 0;
                                    Audio629642.this.showingTrackInfo = true;
                                    Audio629642.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    this.infoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio629642.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by RemoteInfoTask.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Reached only while the details dialog is marked showing and its view exists.
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title;
                // The title falls back to track_has_no_title. Each section below appears only when
                // its text is non-empty, and the heading, divider line and text toggle together.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
                    title = this.getString(R.string.track_has_no_title);
                }
                else {
                    title = this.trackInfoTitle;
                }
                titleText.setText(title);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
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
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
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
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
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
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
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
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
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
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after the text has been laid out; before that the
                    // view has no height to scroll within.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    private boolean hasNewHtml(final String uri) {
        // True for a non-null uri that differs from lastBadHtml; after a failure on uri "x", "x"
        // gives false and "y" gives true.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // Clears the lookup state at once, then on the main thread removes the progress and opens
        // the details. Without metadata the title is the item's title; with it the song title
        // follows after a blank line and the stream figures fill trackInfoShoutcast.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio629642.this.removeDialog(3);
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio629642.this.trackInfoTitle = item.title;
                        Audio629642.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String newline = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Tune" give "Radio
                            // One", a blank line, then "Tune".
                            Audio629642.this.trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
                        }
                        else {
                            Audio629642.this.trackInfoTitle = item.title;
                        }
                        // status 0 means offline. The remaining lines are current and total
                        // listeners, peak, maximum and bitrate, one per line.
                        Audio629642.this.trackInfoShoutcast = Audio629642.this.getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio629642.this.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners }) + newline + Audio629642.this.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners }) + newline + Audio629642.this.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners }) + newline + Audio629642.this.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate });
                    }
                    // Stream metadata carries no artist, album or year, so these sections are
                    // hidden.
                    Audio629642.this.trackInfoArtist = "";
                    Audio629642.this.trackInfoAlbum = "";
                    Audio629642.this.trackInfoYear = "";
                    Audio629642.this.trackInfoDescription = item.description;
                    Audio629642.this.trackInfoScrollY = 0;
                    Audio629642.this.showingTrackInfo = true;
                    Audio629642.this.showDialog(2);
                    Audio629642.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    private void setPlayPauseVisibility(boolean playing) {
        // Playing counts only when the player holds this playlist; then pause is shown and play
        // hidden, otherwise the reverse, so one of the two is visible when both exist.
        if (playing && this.isPlayingThisPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629642_activity_title);
        // The control bar comes from a ViewStub; setting the inflated id to NO_ID leaves the
        // inflated root with the id its layout gives it.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up here and reused; setPlayPauseVisibility looks them up again if
        // they are still null.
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
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // The same layout manager later saves and restores the first fully visible row.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // labelRes is filled only while it still holds -1.
        if (this.labelRes == -1) {
            this.labelRes = ColorHelper.getAccentColor(this);
        }
        // gettingTrackInfo is true when a track-info lookup was in progress at save time
        // (trackInfoItem restored); the field showingTrackInfo is true when the details dialog was
        // open.
        boolean gettingTrackInfo = false;
        // Saved state is read here, before the playlist load below that depends on the restored
        // track-info flags.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text is shown as the title at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Only a fresh launch honours AutoPlayTrack; after recreation it is -1, so the track
            // is not started again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle the list is obtained now: an expandable list is requested from
        // the manager, with max age 0 when a details dialog or lookup was restored and 86400000
        // (24 hours) otherwise.
        if (!Audio629642_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629642_track_types, R.array.Audio629642_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built here from the four resource arrays with the same
                // path, modes and id expandPlaylist uses, then shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio629642/playlist_1075329_794668_629642";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio629642_track_files, R.array.Audio629642_track_titles, R.array.Audio629642_track_descriptions, R.array.Audio629642_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy no load is started; on a fresh start the flags are
            // computed here, and an ongoing expansion shows the refresh progress.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629642_track_types, R.array.Audio629642_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio629642_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into contentAdLayout; onDelayedAdLoad does the same later.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colors come from the toolbar theme; a swatch reported later repaints them.
        this.applyThemeColors(-1);
    }

    private void applyThemeColors(int resolveAttr) {
        // primaryColor is the given color or, for -1, the toolbar theme's text color, kept
        // unchanged when the theme attribute is missing. secondaryColor is the theme's inactive
        // variant of it, or the same color without the attribute. Buttons and labels take primary,
        // the shuffle and repeat indicators secondary.
        if (resolveAttr == -1) {
            resolveAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                resolveAttr = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resolveAttr));
                this.primaryColor = resolveAttr;
            }
        }
        else {
            this.primaryColor = resolveAttr;
        }
        this.secondaryColor = this.primaryColor;
        resolveAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolveAttr != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, resolveAttr), this.primaryColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN paints the color over every opaque pixel of the icon while keeping its shape.
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, and the playlist's state and index, are stored on every pause, so
        // refreshList can restore the position.
        this.saveListPosition();
        this.configurationChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stored in playerType; the PLAYER_TYPE extras this class sends are the constant 0.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bindService call before the first connection arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            final Intent intent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver ignores them while the player holds another list.
            final IntentFilter serviceFilter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.sylavia.songs.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, serviceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            final IntentFilter ringtoneFilter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Playlist manager results for this screen: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter playlistFilter = new IntentFilter("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Runs even before the player connects; without a service the controls show the idle
        // state.
        this.updateSeekBar();
    }

    @Override
    public void onClick(final View view) {
        // Routes control bar clicks. Previous and next go to the player when it holds this list
        // and otherwise only move the local current index; shuffle toggles and repeat cycles, each
        // with a toast.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.service != null) {
                    // The player receives this playlist before the play request, so the index in
                    // the intent refers to it.
                    this.service.setPlaylist(this.playlist);
                    this.service.startIndex = 0;
                    final Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        // Without a playlist the request names index 0.
                        currentIndex = 0;
                    }
                    intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.service != null) {
                    this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.service != null) {
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
                }
                else if (this.playlist != null) {
                    // Only the highlighted row changes; nothing is played.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; e.g. from ONE_TRACK a
                // tap selects ALL_TRACKS and shows repeating_all_songs.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio629642_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A pending bind is undone as well, because the connection is registered from the
        // bindService call on.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Stopping the blink also makes the time label visible again.
        this.stopTitleBlink();
        this.trackTitleView = null;
        // A null seekBar makes progressRunnable stop rescheduling itself; the title view and seek
        // bar are looked up again later.
        this.seekBar = null;
        // Collapses the refresh action and drops any deferred progress request.
        this.hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing the lookup makes its callbacks find infoTask null and drop their
        // results.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.service = null;
        super.onDestroy();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist isSameAs this activity's; most controls and
        // all service broadcasts depend on it.
        return this.service != null && this.playlist != null && this.playlist.isSameAs(this.service.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setTrackTitle(final String statusText) {
        // Remembers the text in statusText and shows it; the title view is looked up lazily
        // because onStop and playTrack reset it.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both OK and Cancel, so callers branch on the which argument;
        // cancelling the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void refreshList() {
        // Needs the RecyclerView found in onCreate. It creates the adapter on first use and
        // afterwards swaps its playlist, then scrolls to the stored position and handles any
        // pending auto-play.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629642));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Auto-play starts only when the service is stopped, or is paused on a different
        // playlist. autoPlayTrack is consumed either way.
        if (this.playlist != null && this.service != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.service.getPlaylist());
                if (this.service.isStopped() || (this.service.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.service.getPlaylist());
                if (this.service.isStopped() || (this.service.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private void startTitleBlink() {
        // Starts the timer that hides and shows the current time label while paused.
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Without a known label nothing was hidden, so there is nothing to stop or restore.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(final int trackIndex) {
        // Marks the track current and looks it up through the adapter; only when both the item and
        // the player exist does it hand this list to the player and send PLAY with the index.
        // Otherwise only the index changes.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.startIndex = 0;
            this.service.setAutoStart(false);
            final Intent playIntent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // The title view is dropped so the next setTrackTitle finds it again.
            this.trackTitleView = null;
            // When not bound, it binds with the play intent and leaves the seek bar update to
            // onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    private SharedPreferences getPrefs() {
        // Named file shared by the shuffle and repeat settings; the list position goes to the
        // activity's own getPreferences file instead.
        return this.getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // A missing entry defaults to position 0, the top of the list.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int completelyVisibleItemPosition;
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if ((completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                completelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", completelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // With a playlist, its player state name and current index are stored next
                        // to the scroll position.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing; otherwise one toast is reused.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void showRefreshProgress() {
        // Expands the refresh action view when the item exists; otherwise it sets
        // startProgressWhenReady so onCreateOptionsMenu starts it later.
        boolean startProgressWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the shuffle icon and tints it secondary; SHUFFLE keeps the icon and
        // tints it primary; any other value gets the SEQUENTIAL look.
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in secondary color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both ending in primary; any other value gets the OFF look.
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateSeekBar() {
        // Looks the seek bar up on every call. With no player or another list playing it resets to
        // the idle state; otherwise it copies duration, position, title and times from the player,
        // starts the progress poll while playing and installs a listener that seeks on user drags.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.service == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisibility(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Rows are redrawn so none stays marked as playing.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.service.hasTrack()) {
                    // The bar's range is the track duration, so progress values and seekTo
                    // positions use the player's units.
                    this.seekBar.setMax(this.service.getDuration());
                    // The player's text replaces the title only when there is no view, no title or
                    // the no_track text, so an error message already shown stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.service.getNowPlayingText());
                    }
                    final int position = this.service.getPosition();
                    String current;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        current = "0:00";
                    }
                    this.setCurrentTime(current);
                    final int duration = this.service.getDuration();
                    String total;
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    else {
                        total = "0:00";
                    }
                    this.setTotalTime(total);
                    if (this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    // With no track yet the bar is enabled but left at 0, and the labels and title
                    // keep their text.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek; progress set by the poll and broadcasts has
                        // fromUser false. The label follows the drag even if the player has since
                        // switched lists.
                        if (fromUser && service != null) {
                            if (Audio629642.this.isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            Audio629642.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause follow the player's playing state.
                this.setPlayPauseVisibility(this.service.isPlaying());
            }
        }
    }

    private void setTotalTime(final String text) {
        // Cached after the first lookup; unlike the title and seek bar, onStop does not reset
        // these.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.sylavia.songs.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies manager results. A loaded or expanded list replaces the local one, keeps the
         * current modes, is synced with the player, shown and possibly handed over; a missing file
         * starts an expansion; ERROR with ERROR_EXPANDING hides the progress; SAVED needs no
         * action.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handOver is decided against the old playlist, before the field is replaced. It is
                // true when the service has no playlist or holds one isSameAs the activity's
                // previous list, and only then is the new list handed over below.
                boolean handOver = true;
                if (Audio629642.this.service == null
                        || Audio629642.this.service.getPlaylist() != null && !Audio629642.this.service.getPlaylist().isSameAs(Audio629642.this.playlist)) {
                    handOver = false;
                }
                // Modes are read before the list is replaced and set on the new one, so a reload
                // keeps the chosen shuffle and repeat settings.
                final Playlist.RepeatMode repeatMode = Audio629642.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio629642.this.getShuffleMode();
                final Playlist currentPlaylist = Audio629642_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio629642.this.playlist = currentPlaylist;
                    Audio629642.this.playlist.repeatMode = repeatMode;
                    Audio629642.this.playlist.shuffleMode = shuffleMode;
                    Audio629642.this.syncServicePlaylist(Audio629642.this.playlist);
                    Audio629642.this.refreshList();
                    Audio629642.this.updateModeIndicators();
                    // A loaded list is saved back through the manager; the expanded branch omits
                    // this because expansion already saves.
                    Audio629642.this.savePlaylist();
                    if (handOver) {
                        Audio629642.this.service.setPlaylist(Audio629642.this.playlist);
                        Audio629642.this.service.startIndex = 0;
                    }
                    // The seek bar and blink are refreshed because the player may now hold this
                    // list.
                    Audio629642.this.updateSeekBar();
                    if (Audio629642.this.service != null && Audio629642.this.isPlayingThisPlaylist() && Audio629642.this.service.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio629642.this.startTitleBlink();
                    }
                }
            }
            else if ("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio629642.this.expandPlaylist();
            }
            else if ("com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOver = true;
                // Same rule as for a loaded playlist: handOver is decided against the list shown
                // before expansion.
                if (Audio629642.this.service == null
                        || Audio629642.this.service.getPlaylist() != null && !Audio629642.this.service.getPlaylist().isSameAs(Audio629642.this.playlist)) {
                    handOver = false;
                }
                final Playlist.RepeatMode repeatMode = Audio629642.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio629642.this.getShuffleMode();
                final Playlist currentPlaylist = Audio629642_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio629642.this.playlist = currentPlaylist;
                    Audio629642.this.playlist.repeatMode = repeatMode;
                    Audio629642.this.playlist.shuffleMode = shuffleMode;
                    Audio629642.this.syncServicePlaylist(Audio629642.this.playlist);
                    Audio629642.this.refreshList();
                    Audio629642.this.updateModeIndicators();
                    if (handOver) {
                        Audio629642.this.service.setPlaylist(Audio629642.this.playlist);
                        Audio629642.this.service.startIndex = 0;
                    }
                }
                // The progress is hidden even when the manager had no current playlist.
                Audio629642.this.hideRefreshProgress();
            }
            else if (!"com.sylavia.songs.Audio629642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.sylavia.songs.Audio629642.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; an unknown name makes valueOf throw
                // IllegalArgumentException.
                final String status = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio629642.this.hideRefreshProgress();
                            break;
                        }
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors player broadcasts in the controls, but only while the player holds this
         * activity's list, so broadcasts about another list leave this screen alone.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio629642.this.isPlayingThisPlaylist()) {
                if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.sylavia.songs.extra.STATE");
                    intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra gives a null name, for which Enum.valueOf throws
                    // NullPointerException.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the pause button, takes the title from the player and
                        // resets progress to 0:00.
                        case Preparing: {
                            if (Audio629642.this.service != null) {
                                Audio629642.this.setTrackTitle(Audio629642.this.service.getNowPlayingText());
                            }
                            Audio629642.this.setPlayPauseVisibility(true);
                            Audio629642.this.stopTitleBlink();
                            if (Audio629642.this.seekBar != null) {
                                Audio629642.this.seekBar.setProgress(0);
                            }
                            Audio629642.this.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // The seek bar is looked up again if onStop or an earlier path left it
                            // null; a title other than no_track is blanked.
                            if (Audio629642.this.seekBar == null) {
                                Audio629642.this.seekBar = (SeekBar)Audio629642.this.findViewById(R.id.seekbar);
                            }
                            if (Audio629642.this.seekBar != null) {
                                Audio629642.this.seekBar.setProgress(0);
                            }
                            Audio629642.this.setCurrentTime("0:00");
                            Audio629642.this.setPlayPauseVisibility(false);
                            Audio629642.this.stopTitleBlink();
                            if (Audio629642.this.statusText != null && !Audio629642.this.statusText.equals(Audio629642.this.getString(R.string.no_track))) {
                                Audio629642.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // updateSeekBar restarts the progress poll, which ends whenever the
                            // player is not playing.
                            Audio629642.this.updateSeekBar();
                            Audio629642.this.setPlayPauseVisibility(true);
                            Audio629642.this.stopTitleBlink();
                            break;
                        }
                        case Paused: {
                            // Paused shows the play button and makes the time label blink.
                            Audio629642.this.setPlayPauseVisibility(false);
                            Audio629642.this.startTitleBlink();
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after each state broadcast so they show the player's state.
                    final RecyclerView.Adapter adapter = Audio629642.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio629642.this.seekBar != null) {
                        // A missing extra reads as position 0.
                        final int position = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
                        Audio629642.this.seekBar.setProgress(position);
                        Audio629642.this.setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingTitle = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, a title other than no_track is
                    // blanked instead of showing the new text.
                    if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                        nowPlayingTitle = Audio629642.this.getString(R.string.no_track);
                    }
                    else if (Audio629642.this.service != null && Audio629642.this.service.getPlayerState() == AudioService.PlayerState.Stopped && Audio629642.this.statusText != null && !Audio629642.this.statusText.equals(Audio629642.this.getString(R.string.no_track))) {
                        nowPlayingTitle = "";
                    }
                    Audio629642.this.setTrackTitle(nowPlayingTitle);
                }
                else if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
                    // Errors replace the title; a missing message leaves it unchanged.
                    if (errorMessage != null) {
                        Audio629642.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache service's per-item states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity the task reads and updates; it must be set before execute, since doInBackground
         * dereferences it off the main thread.
         */
        Audio629642 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Read once per run so every item is judged by the same settings.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (this.activity.service != null) {
                    // When the service is on another list, no item counts as current, because the
                    // checks below require isSameAs as well as a match.
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.service.getPlaylist());
                    final AudioItem currentItem = sameAs ? this.activity.service.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A pinned entry loses its flag when caching is off or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are enqueued again when auto-download is on,
                                // except live or non-cacheable items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the player's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone and the loop moves on.
                            if (sameAs && isCurrent) {
                                if (this.activity.service.isPlaying()) {
                                    if (this.activity.service.isStreaming()) {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.service.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only pinned and downloaded entries are reconciled; play
                    // states are left untouched.
                    final int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        final AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and something changed.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
