/*
 * Shows one fixed playlist of audio tracks with a bar of playback controls, and drives playback
 * through a bound AudioService that reports back through local broadcasts handled by
 * AudioServiceReceiver. The playlist is either built at once from resource arrays or, when it can
 * be expanded, loaded and expanded by the Audio629636_PlaylistManager service, which takes and
 * returns Playlist objects through its static setCurrentPlaylist and getCurrentPlaylist and
 * announces results to PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the local playlist and the service's. The row context menu sets
 * a track as a ringtone, notification or alarm sound after permission steps, shares it, or fetches
 * its metadata into a track info dialog. onStart binds and registers the receivers and onStop
 * saves, unbinds and unregisters them, so the service and broadcasts are used only between the
 * two.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * One instance acts as the click listener for the control buttons, the row click listener and the
 * row context menu listener; refreshList passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Audio629636 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sharedFlag = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * trackInfoTitle through trackInfoDescription hold the text of the track info dialog:
     * setTrackInfo fills them, onPrepareDialog shows each non-empty one in its own section, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 marks the colour as not resolved yet; onCreate replaces it with the accent colour, and
     * both share paths name it through ColorHelper when there is nothing else to share.
     */
    int themeColor = -1;
    /**
     * Vertical scroll of the track info dialog, read from its ScrollView in onSaveInstanceState
     * and applied again in onPrepareDialog; showTrackInfo resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched: set from the context menu choice and cleared by
     * showTrackInfo, a cancel or a failure, and saved as a parcelable so a recreated activity
     * reopens the fetch.
     */
    AudioItem pendingItem;
    /**
     * Background task for the current info fetch, kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; onCreate also uses it to ask
     * for a playlist file age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared with the url of a live stream by isNewUrl; when they match, onPrepareDialog shows
     * empty metadata instead of fetching. It is volatile, so a write on any thread is seen by the
     * UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Both are set in onCreate; several methods call recyclerView.getAdapter without a null check,
     * so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; other code compares
     * it with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * The ringtone request waiting on a permission dialog or the write settings screen: a
     * REQUEST_ID_ value and a playlist index, -1 for none. Every way out of the permission steps,
     * granted or not, sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Index to play when the activity starts, taken from the AutoPlayTrack extra only when there
     * is no saved state; -1 means none, and refreshList or onServiceConnected sets it back to -1
     * after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are present; onCreate
     * sets it false and each use clears it.
     */
    private boolean autoPlayFirst;
    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable; the playlist then
     * comes from the manager service, is saved in onStop and may be reloaded or expanded again in
     * onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * textColor tints the active controls and iconColor the inactive shuffle and repeat icons;
     * applyToolbarColors replaces both from the toolbar theme or the swatch colour.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    private int iconColor = -536870913;
    /**
     * Set by playerConnection when binding completes. serviceBinding is set before bindService is
     * called and serviceBound on connection, so onStart does not bind a second time while a bind
     * is pending; onStop clears both.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection; where it is null, the cache actions start AudioCacheService with an
     * intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Each gates its context menu entry; shareActionEnabled gates the toolbar share action
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The toolbar refresh item, null until onCreateOptionsMenu runs and whenever the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
     * the spinner when it finds this true.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and saved with the instance state.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick to show or hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created without a Looper, so it posts to the thread that built the activity, the main
     * thread.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private CacheBinding cacheBinder;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Screen rotation at onCreate, read from the default display.
     */
    private int displayRotation = -1;

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With a title,
     * whichever of album, artist and year are set follow in parentheses separated by commas, and a
     * shareable item's uri follows after a space; for example title "T", album "A", year "Y" and
     * no artist give "T (A, Y)". Without a title only the uri is used, and a null item gives an
     * empty argument.
     */
    private String formatNowPlayingText(AudioItem item) {
        String metadataText = "";

        if (item != null) {
            String title = item.title;
            // An item with no title is described by its uri alone; its album, artist and year are
            // ignored.
            if ((title == null) || (title.length() <= 0)) {
                String trackUrl = item.uri;
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    metadataText = item.uri;
                }
            } else {
                String extraText;

                boolean hasLink;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                hasLink = (item.isShareable());
                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only if at least one of album, artist or year is set,
                // so a bare title stays "T".
                if (hasAlbum || hasArtist || hasYear) {
                    extraText = title + " (";

                    if (hasAlbum) {
                        extraText += album;

                        if (hasArtist) {
                            extraText += ", " + artist;
                        }

                        if (hasYear) {
                            extraText += ", " + year;
                        }
                    } else if (hasArtist) {
                        extraText += artist;

                        if (hasYear) {
                            extraText += ", " + year;
                        }
                    } else if (hasYear) {
                        extraText += year;
                    }

                    extraText += ")";
                } else {
                    extraText = title;
                }

                // The uri is added for shareable items whatever else was built; extraText is
                // non-empty here because it starts with a title of length above 0.
                if (hasLink) {
                    if (extraText.length() > 0) {
                        extraText += " ";
                    }

                    extraText += item.uri;
                }

                metadataText = extraText;
            }
        }

        return getString(R.string.listening_to, metadataText);
    }

    /**
     * Makes sure storage can be written before setting a sound. The request is recorded in the
     * pending fields first; without the permission it shows a rationale dialog or asks at once,
     * with id as the request code so onRequestPermissionsResult can tell the sound type. With the
     * permission it calls setAsSound directly and clears the pending fields.
     */
    private void handleRingtoneRequest(int id, int childPosition) {
        this.pendingRingtoneType = id;
        this.pendingTrackIndex = childPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is the pending type, matched again in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes.
                                        ActivityCompat.requestPermissions(Audio629636.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    // The negative button, like any button other than OK, abandons
                                    // the request.
                                    default:
                                        // No.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt appears at once with id as the request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
            }
        } else {
            // Maps the request id to the type code setAsSound and getSoundTypeLabel use: ringtone
            // 1, notification 2, alarm 4. An id outside these three sets nothing.
            switch (id) {
                case REQUEST_ID_SET_RINGTONE:
                    this.setAsSound(childPosition, 1);
                    break;

                case REQUEST_ID_SET_NOTIFICATION_SOUND:
                    this.setAsSound(childPosition, 2);
                    break;

                case REQUEST_ID_SET_ALARM:
                    this.setAsSound(childPosition, 4);
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file. maxFileAge is in milliseconds;
     * onCreate passes 0 while track info was open and one day, 86,400,000, otherwise. The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent(
                "com.sylavia.songs.Audio629636.PlaylistManager.action.LOAD",
                null,
                this,
                Audio629636_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME",
                "Audio629636_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAge);
        this.startService(intent);
    }

    /**
     * Fills the six trackInfo fields from the item and, for streams, the fetched metadata. Artist,
     * album and year end up empty on every path, so onPrepareDialog hides those sections; the
     * stream details go into trackInfoShoutcast one value per line.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackData) {
        // Null and the value returned by TrackMetadata.empty() both mean no stream data, so only the
        // title and description are shown.
        boolean metadataAvailable = !((trackData == null) || (trackData == TrackMetadata.empty()));

        String metadataText;
        if (metadataAvailable) {
            String proptyEol = System.getProperty("line.separator");

            String icyTitle = trackData.getSongTitle();
            // A stream's current song title goes after a blank line under the item title: item
            // "Radio" and song "X" give "Radio", two line separators, then "X".
            if (icyTitle.length() > 0) {
                trackInfoTitle = item.title + proptyEol + proptyEol + icyTitle;
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder metadataBuilder = new StringBuilder();

            // A non-zero status is reported as online, zero as offline.
            metadataBuilder.append(
                    (trackData.status != 0) ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline));

            metadataBuilder.append(proptyEol);
            metadataBuilder.append(
                    this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners)));

            metadataBuilder.append(proptyEol);
            metadataBuilder.append(
                    this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackData.peakListeners)));

            metadataBuilder.append(proptyEol);
            metadataBuilder.append(
                    this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackData.maxListeners)));

            metadataBuilder.append(proptyEol);
            metadataBuilder.append(
                    this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackData.bitrate)));

            // Five lines in order: status, current and unique listeners, peak, maximum and
            // bitrate.
            metadataText = metadataBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            metadataText = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = metadataText;
        trackInfoDescription = item.description;
    }

    /**
     * metadataTask and pendingItem are cleared at once, so a recreation before the posted runnable
     * runs does not start the fetch again. The progress dialog is discarded before the result
     * dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackData) {
        this.metadataTask = null;
        this.pendingItem = null;

        // The dialog changes are posted to uiHandler, so they run on the main thread where the
        // managed dialog calls belong.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Get_Track_Info);
                    setTrackInfo(item, trackData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Track_Info_Dialog);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the icon and
     * the saved preference, and shows the toast when one is given. Choosing SHUFFLE also reorders
     * the tracks at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (this.audioService != null)
                ? this.audioService.getPlaylist() : null;

        if ((servicePlaylist != null)) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled only when there is no local playlist or it holds
                // different tracks, so the same tracks just shuffled above are not shuffled a
                // second time.
                if ((this.playlist == null) || !servicePlaylist.hasSameTracks(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                // Saved by enum name, which loadSavedShuffleMode turns back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and get no toast; the toolbar icons pass a message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Shows shuffle as active with textColor and sequential as inactive with iconColor; a missing
     * button is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode; the local playlist, icon and
     * preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Works in two steps: the first switch picks the drawable and a tint code, the second applies
     * the tint. Codes 0 and 1 (ONE_TRACK, ALL_TRACKS) end with textColor, code 2 (OFF) with
     * iconColor, and -1 adds nothing more.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorID;
        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorID = 1;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorID = 0;
                    break;

                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorID = 2;
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    colorID = -1;
                    break;
            }
        } else {
            // Without the view the code is -1, so the second switch does not touch the null image.
            colorID = -1;
        }

        switch (colorID) {
            case 2:
                repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case 0:
            case 1:
                repeatImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * loadSavedShuffleMode returns null only when getPrefs does, because the stored value defaults
     * to SEQUENTIAL; only then are the playlist, the service and finally SEQUENTIAL consulted, in
     * that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();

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
     * Same order as getShuffleMode, ending in OFF; the saved value defaults to OFF, so the
     * fallbacks run only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();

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
     * OK and Cancel share one listener, which tells them apart by its which argument; leaving by
     * back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only while the service plays this screen's playlist; when it plays another
     * playlist, play stays visible here. Buttons not found are looked up again on the next call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isMatchingPlaylist = isPlaying && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isMatchingPlaylist ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isMatchingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when a cache service is bound, the key is non-empty and a file exists at the path
     * the cache service gives for it.
     */
    private boolean isCachedOnDisk(String url) {
        boolean cachedOnDisk = false;

        if ((this.cacheService != null) && (url != null) && (url.length() > 0)) {
            File cacheFile = new File(this.cacheService.getItemPath(url));
            cachedOnDisk = cacheFile.exists();
        }

        return cachedOnDisk;
    }

    /**
     * A null url is never new; while lastBadUrl is null, any non-null url is new.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && !url.equals(this.lastBadUrl));
    }

    /**
     * Also returns true when no TelephonyManager is available; only a phone type of NONE counts as
     * no telephony. The ringtone menu entry and ringtone type 1 depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Records the request, then on OK opens the system screen for granting this package the write
     * settings permission, with result code REQUEST_ID_SET_RINGTONE_ACTION; onActivityResult
     * checks the grant again and continues with handleRingtoneRequest.
     */
    private void requestWriteSettingsPermission(int id, int childPosition) {
        this.pendingRingtoneType = id;
        this.pendingTrackIndex = childPosition;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sylavia.songs"));
                                startActivityForResult(intent, REQUEST_ID_SET_RINGTONE_ACTION);
                                break;

                            default:
                                // No.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service is playing a
     * playlist other than this screen's current one and not this same playlist, the method returns
     * early and the service keeps its own. For the same playlist, the current position is carried over
     * to the new object.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();

                // matches is checked against the old this.playlist before the new one is
                // adopted. Callers must therefore call this before or without changing the
                // service's playlist.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (servicePlaylist.isSameAs(newPlaylist)) {
                        // Example: the service reports index 3, but its item there is not the
                        // service's current item; that item is then looked up in the new playlist
                        // by identity and, failing that, by uri, and a valid result becomes the
                        // new current index. With no current item the index is -1 and the current
                        // index is left as it was.
                        int index = servicePlaylist.getCurrentIndex();

                        if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                                this.audioService.getCurrentItem())) {
                            // Current item was not previously playing. Is it still there as a
                            // different object?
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

                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }

                // The player state is copied so the new object reports what the service is
                // actually doing.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // Each new playlist starts from the first track when a play gives no track index.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets textColor from the given colour, or from the toolbar theme when it is -1, and makes
     * iconColor the theme's inactive shade of it. If the theme attribute is missing, -1 leaves
     * textColor as it was and iconColor equals it. The control views are then tinted: play, pause,
     * prev, next, title and both times with textColor, shuffle and repeat with iconColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        this.iconColor = this.textColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.textColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }

        TextView currentText = (TextView) this.findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.textColor);
        }

        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are reset to the inactive colour here; updateIndicators tints the
        // active one again.
        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) this.findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.textColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio629636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls bar unchanged; the content colour goes to
     * applyToolbarColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarColors(contentColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream and,
     * for a ringtone, telephony; each failure shows its own toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type code 1, 2 or 4, and its outcome arrives as a
     * broadcast for SetRingtoneReceiver.
     */
    private void setAsSound(int childPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (this.playlist != null) {
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(childPosition)) {
                    item = this.playlist.getItem(childPosition);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony()
                            && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        setIntent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found once and cached; onStop clears the title and seek bar caches but not this
     * one.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The local current index is set first, so the playlist given to the service already points at
     * the chosen track. The item comes from the adapter and needs recyclerView to be set, which
     * onCreate does. Auto-start is turned off, so the explicit choice wins.
     */
    private void playTrack(int trackIndex) {
        AudioItem currentItem = null;

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the index must be valid for the list on screen; a
        // null adapter or item starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if (adapter != null) {
            currentItem = adapter.getItem(trackIndex);
        }

        if ((currentItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The same intent serves for binding when no binding exists yet.
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Clearing the cached title view lets refreshPlaybackUi replace the title with the
            // service's now-playing text, since it does so whenever trackTitleView is null.
            this.trackTitleView = null;

            // When not bound, the refresh is left to onServiceConnected, which calls
            // refreshPlaybackUi; otherwise it runs now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps the type codes 1, 2 and 4 to their display names; any other code throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resID;

        switch (ringtoneType) {
            case 1:
                resID = R.string.ringtone;
                break;

            case 4:
                resID = R.string.alarm_sound;
                break;

            case 2:
                resID = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return this.getString(resID);
    }

    /**
     * statusText is set even when the view is missing, so the text is saved with the instance
     * state and shown again by onCreate.
     */
    private void setTrackTitle(String titleString) {
        this.statusText = titleString;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleString);
        }
    }

    /**
     * The manager service reads its starting playlist from the static setCurrentPlaylist handoff.
     * That handoff must be set before startService, so the folder, modes and id come from this
     * activity. The expanded result is saved because SAVE_AFTER_EXPANDING is true.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.sylavia.songs.Audio629636.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio629636_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Audio629636/playlist_1075329_794668_629636";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio629636_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629636_track_files);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629636_track_titles);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629636_track_descriptions);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629636_track_types);

        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629636_playlist.json");
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Stopped by PLAYLIST_EXPANDED or by an ERROR broadcast with status ERROR_EXPANDING.
        this.startRefreshSpinner();
    }

    /**
     * Gives the playlist to the list, creating the adapter on the first call and swapping its
     * playlist afterwards, restores the scroll row, then tries a pending auto-play. A track is
     * auto-played only when the service is stopped, or paused on a different playlist; while it is
     * playing, the request is dropped. Both requests need the playlist and the service, so without
     * the service they wait for onServiceConnected.
     */
    private void refreshList() {
        // Refresh list.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio629636);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) this.recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Runs after the adapter has its data, so the saved row exists to scroll to.
        this.restoreListPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }

                // Consumed after one attempt, whether or not playback started.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // With neither request pending there is nothing to clear.
                return;
            }

            this.autoPlayFirst = false;
        }
    }

    /**
     * A fixed file name, separate from the per-activity file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sp = this.getPrefs();
        return (sp != null) ? Playlist.ShuffleMode
                .valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sp = this.getPrefs();
        return (sp != null) ? Playlist.RepeatMode
                .valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads this activity's own preference file; a missing entry scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences privatePrefs = this.getPreferences(Context.MODE_PRIVATE);

        if (privatePrefs != null) {
            int listIndex = privatePrefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences privatePrefs = this.getPreferences(Context.MODE_PRIVATE);

            if (privatePrefs != null) {
                SharedPreferences.Editor editor = privatePrefs.edit();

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

    private void resetProgressDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Most playback UI paths check this, so playback of another screen's playlist does not move
     * this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return ((this.audioService != null) && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * From API level 23 writing system settings needs a special grant; earlier levels report true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    private void startBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is stored and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Always finds the seek bar again, since onStop clears it. While the service plays this
     * playlist it enables seeking, sets the bar and time texts from the service's position and
     * duration, installs the seek listener and updates play and pause; otherwise it resets every
     * control to idle with the no_track title. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no title view is cached, nothing has been
                    // shown, or no_track is shown, so an error message or current title is kept.
                    if ((this.trackTitleView == null) || (this.statusText == null)
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeText;

                    int audioPosition = this.audioService.getPosition();
                    // A position or duration of -1 shows as 0:00.
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        timeText = TimeFormatter.format(audioPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);

                    if (this.audioService.isPlaying()) {
                        // Starts progressUpdater, which reposts itself every second while playing.
                        seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags act; the service seeks only if it still plays this
                        // playlist, but the time text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeBlink();

                // The rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist must be handed to the manager through setCurrentPlaylist before the service
     * starts; the PLAYLIST_SAVED broadcast that follows changes nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.sylavia.songs.Audio629636.PlaylistManager.action.SAVE",
                null,
                this,
                Audio629636_PlaylistManager.class);
        intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629636_playlist.json");
        Audio629636_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Acts only once currentTimeView is cached; the blinking stops and the time is left visible.
     */
    private void resetTimeBlink() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);

        this.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Play hands the local playlist to the service and asks it to play the current index, or 0
     * without a playlist. Pause and stop only send the service action. Prev and next go to the
     * service only while it plays this playlist; otherwise they move the local current index and
     * redraw the list without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra("com.sylavia.songs.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    this.getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {

                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();

                // The toggle reads the saved mode, so it flips what the icon and menu show.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's item id is the list position and its group id the action, which
     * onContextItemSelected reads back. The track info entry needs a non-null item and the
     * ringtone entry also needs telephony; nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int listPosition) {
        if ((this.playlist != null) && this.playlist.isValidIndex(listPosition)) {
            AudioItem item = this.playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(List_Item_Track_Info, listPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled) {
                if (this.hasTelephony()) {
                    menu.add(List_Item_Ringtone, listPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationMenuEnabled) {
                menu.add(List_Item_Notification_Sound, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(List_Item_Alarm_Sound, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(List_Item_Share, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs: the track info dialog is inflated once and refilled by onPrepareDialog each
     * time it is shown, and the progress dialog's cancel stops the running fetch. OK and cancel on
     * the info dialog both clear showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case Track_Info_Dialog: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case Get_Track_Info: {
                // Indeterminate; it ends when showTrackInfo removes it or when the user cancels,
                // which stops the task.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance rather than only hiding
                            // it.
                            removeDialog(Get_Track_Info);
                        }
                    }
                });

                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Wires the controls and the list, restores dialog, status and menu state from the saved
     * bundle, then gets the playlist. An expandable playlist is loaded from file by the manager
     * service and arrives by broadcast; any other is built at once from the resource arrays and
     * shown. If the manager is already loading, nothing new starts and only the spinner resumes
     * while it is expanding. The service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio629636_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes do not trigger a full
        // relayout of the RecyclerView.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = ColorHelper.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored; a saved pendingItem means a fetch was
            // under way and onPrepareDialog starts it again.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (this.pendingItem != null);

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

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a recreated activity does not play the track again.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // A load still running from before recreation is left to finish and report by broadcast.
        if (!Audio629636_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629636_track_types, R.array.Audio629636_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; 0 is passed when the track info
                // dialog was open or being fetched.
                long maxFileAge = (this.showingTrackInfo || gettingTrackInfo)
                        ? 0 : (1000 * 60 * 60 * 24);
                this.loadPlaylist(maxFileAge);
            } else {
                // Non-expandable case: the tracks come straight from the resource arrays, so the
                // list can show before the service is bound.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Audio629636/playlist_1075329_794668_629636";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio629636_track_files,
                                R.array.Audio629636_track_titles, R.array.Audio629636_track_descriptions,
                                R.array.Audio629636_track_types);

                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();

                this.playlist = resourceExpander.build();

                this.refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are derived again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629636_track_types, R.array.Audio629636_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio629636_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colours from the toolbar theme until
        // onToolbarSwatchReady gives others.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * For the info dialog, sets each section from the trackInfo fields, showing heading, separator
     * and text only for non-empty values. For the progress dialog, it starts the fetch that suits
     * pendingItem: asset metadata, remote file metadata or live stream metadata, or it shows empty
     * metadata at once for a stream whose url equals lastBadUrl.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Track_Info_Dialog:
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        CharSequence titleString;
                        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title shows the track_has_no_title text.
                            titleString = (this.trackInfoTitle != null)
                                    && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle
                                    : this.getString(R.string.track_has_no_title);
                            titleView.setText(titleString);
                        }

                        View heading = this.trackInfoView.findViewById(R.id.artist_heading);

                        View separator = this.trackInfoView.findViewById(R.id.artist_line);

                        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.album_heading);

                        separator = this.trackInfoView.findViewById(R.id.album_line);

                        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.year_heading);

                        separator = this.trackInfoView.findViewById(R.id.year_line);

                        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);

                        separator = this.trackInfoView.findViewById(R.id.shoutcast_line);

                        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.description_heading);

                        separator = this.trackInfoView.findViewById(R.id.description_line);

                        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                        if ((this.trackInfoDescription != null)
                                && (this.trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollview = (ScrollView) this.trackInfoView
                                        .findViewById(R.id.scrollview);

                                if (scrollview != null) {
                                    // The scroll is posted so it happens after layout; it runs
                                    // only when there is a description.
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case Get_Track_Info:
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;

                    if (!item.source.isLiveStream()) {
                        this.pendingItem = item;
                        final TrackInfoListener listener = new TrackInfoListener(this, item);

                        // Asset tracks are opened through a file descriptor from the app's assets,
                        // under the playlist folder when there is one: folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.metadataTask = assetTask;

                            try {
                                String fileName = item.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;

                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingItem = null;

                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other non-stream tracks are read from their uri in the background.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            this.metadataTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    } else {
                        // A live stream is fetched only if its url is not the one recorded in
                        // lastBadUrl.
                        if (this.isNewUrl(item.uri)) {
                            this.pendingItem = item;
                            final TrackLoadAdapter listener = new TrackLoadAdapter(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            this.metadataTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        } else {
                            this.showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                } else {
                    // No item to fetch, so TrackInfoFailureHandler is posted instead.
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new TrackInfoFailureHandler(this));
                    }
                }
                break;
        }
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh action is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareActionItem;

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
            shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            // Clearing refreshMenuItem makes later spinner requests wait on
            // startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items report unhandled without a playlist, and the shuffle items never set handled,
     * so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        Intent intent;

        // Only shows the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll row is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            this.saveListPosition();
            this.expandPlaylist();

            this.getEventKey();
            this.getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            // Reported as handled even when no service is bound.
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                this.startService(intent);
            }

            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.share) {
            // Share text in order of preference: the service's now-playing text plus the uri of a
            // shareable current item, then the local current item through formatNowPlayingText,
            // then listening_to with the theme colour's name.
            String metadataText = "";

            if ((this.audioService != null) && this.audioService.hasTrack()) {
                String status = audioService.getNowPlayingText();
                // The no_track text is not shared.
                if ((status != null) && (status.length() > 0)
                        && !status.equals(this.getString(R.string.no_track))) {
                    metadataText = this.getString(R.string.listening_to, status);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isShareable()) {
                    if (metadataText.length() > 0) {
                        metadataText += " ";
                    }

                    metadataText += currentItem.uri;
                }
            } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                metadataText = this.formatNowPlayingText(this.playlist.getCurrentItem());
            }

            if (metadataText.length() == 0) {
                metadataText = this.getString(R.string.listening_to, ColorHelper.getColorName(this, this.themeColor));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, metadataText);
            this.startActivity(intent);

            handled = true;
        }

        return (handled) || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int id = R.id.shuffle_mode_on;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the list position and the group id the action; -1 means the item did not
     * come from a row menu. Sound entries first need write settings, then storage write: with both
     * granted setAsSound runs at once, otherwise the steps go on through onActivityResult and
     * onRequestPermissionsResult using the pending fields. Groups 11 to 19 act on the cache and
     * player for the row; each handled group returns true even when its checks stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        int childPosition = menuItem.getItemId();
        if (childPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int id = menuItem.getGroupId();

        switch (id) {
            case List_Item_Ringtone:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(REQUEST_ID_SET_RINGTONE, childPosition);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_ID_SET_RINGTONE, childPosition);
                    }
                }
                break;

            case List_Item_Notification_Sound:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(REQUEST_ID_SET_NOTIFICATION_SOUND, childPosition);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_ID_SET_NOTIFICATION_SOUND, childPosition);
                    }
                }
                break;

            case List_Item_Alarm_Sound:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(REQUEST_ID_SET_ALARM, childPosition);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_ID_SET_ALARM, childPosition);
                    }
                }
                break;

            case List_Item_Share:
                if (this.shareMenuEnabled) {
                    intent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(childPosition);

                        if (selectedItem != null) {
                            String metadataText = this.formatNowPlayingText(selectedItem);

                            // The sharing text is replaced by the colour fallback only if
                            // formatting produced nothing.
                            if (metadataText.length() == 0) {
                                metadataText = this.getString(R.string.listening_to,
                                        ColorHelper.getColorName(this, this.themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, metadataText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case List_Item_Track_Info:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(childPosition);

                    if (item != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        this.pendingItem = item;
                        this.showDialog(Get_Track_Info);
                    }
                }
                break;

            case 11:
                // Download the track and play it once it is cached.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(childPosition);

                    if ((item != null) && item.isCacheable() && !item.source.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // so one row's play request does not reuse another's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;

                        // The play request carries the track index, player type 0, the playlist
                        // id, the manager's action prefix, the title and a PendingIntent that
                        // reloads the playlist file, so the service can play the track once the
                        // download finishes.
                        Intent playIntent = new Intent("com.sylavia.songs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", childPosition);
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629636_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio629636_PlaylistManager.buildLoadIntent(this,
                                "Audio629636_playlist.json");
                        playIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with the play intent
                            // attached.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false,
                                        true, playPendingIntent);
                            } else {
                                intent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sylavia.songs.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
                                intent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(intent);
                            }

                            this.getEventKey();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track without playing it.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(childPosition);

                    if ((item != null) && item.isCacheable() && !item.source.isLiveStream()) {
                        // Same download without autoplay, sent by intent when the cache service is
                        // not bound.
                        if (this.cacheService == null) {
                            intent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                            intent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.cacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem item = this.playlist.getItem(childPosition);

                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both entries play the row the same way playTrack does for a click.
                this.playTrack(childPosition);

                this.getEventKey();
                this.getActivityTitleForAnalytics();
                break;

            case 16: {
                // Pause.
                if ((this.audioService != null) && (this.playlist != null)) {
                    // Pause, stop and reset act on the service only when this row is the current
                    // track of the playlist the service holds.
                    boolean sameList = (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(childPosition));

                    if (sameList) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }

            case 17: {
                // Stop.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean sameList = (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(childPosition));

                    if (sameList) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }

            case 18: {
                // Reset the playback position.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean pendingUpdate = false;
                    boolean sameList = (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(childPosition));

                    if (sameList) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);

                        // The saved position is reset even for a row that is not current, so it
                        // starts from the beginning next time.
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(childPosition), 0);
                        }

                        pendingUpdate = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUri(childPosition), 0);
                        pendingUpdate = true;
                    }

                    // Redrawn only when a position actually changed.
                    if (pendingUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Delete the downloaded file.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(childPosition);

                    if (item != null) {
                        // Without the bound cache service the delete is sent as an intent to
                        // AudioCacheService.
                        if (this.cacheService == null) {
                            intent = new Intent("com.sylavia.songs.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sylavia.songs.extra.FROM_URI", item.uri);
                            this.startService(intent);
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
     * Saves the scroll row on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is being rebuilt for a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only while a fetch is pending and the scroll offset only while the
     * info dialog shows; onCreate reads a missing offset as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollview = this.trackInfoView.findViewById(R.id.scrollview);

                if (scrollview != null) {
                    this.trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Read back in onCreate and shown again as the title.
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog ids, permission request codes, the activity result code and context menu group ids
     * are separate numbering spaces, so equal values such as 2 do not clash.
     */
    private static final int Track_Info_Dialog = 2;
    private static final int Get_Track_Info = 3;
    private static final int REQUEST_ID_SET_RINGTONE = 1;
    private static final int REQUEST_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ID_SET_ALARM = 3;
    private static final int REQUEST_ID_SET_RINGTONE_ACTION = 50;
    private static final int List_Item_Ringtone = 1;
    private static final int List_Item_Notification_Sound = 2;
    private static final int List_Item_Alarm_Sound = 3;
    private static final int List_Item_Share = 4;
    private static final int List_Item_Track_Info = 6;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds to AudioService with the START action unless a binding exists or is pending, registers
     * the three receivers once each, then refreshes the controls. serviceBinding is set before
     * bindService so a second onStart before the connection does not bind again.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent, and onStop sets it back to null after
        // unregistering, so it is registered once per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sylavia.songs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sylavia.songs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the connection completes; playerConnection refreshes again when it connects.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, releases
     * the service binding and every receiver, and drops the cached title and seek bar views so the
     * next refresh finds them again. Blinking and the spinner are stopped too.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio629636_PlaylistManager.isBusy(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A live or pending binding is released, and both flags are cleared so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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

        this.trackTitleView = null;
        this.seekBar = null;
        this.resetTimeBlink();
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the references dropped before super.onDestroy.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The result does not carry the track, so the stored pendingTrackIndex is used, while the
     * request code gives the type. The pending fields are cleared afterwards whether or not the
     * grant was given.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_SET_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;

            case REQUEST_ID_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;

            case REQUEST_ID_SET_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Back from the write settings screen: with the grant, the stored request goes on to the
     * storage check in handleRingtoneRequest; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ID_SET_RINGTONE_ACTION:
                if (this.canWriteSettings()) {
                    if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
                        this.handleRingtoneRequest(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only for expandable playlists: after EXPANDED the playlist is expanded again, after SAVED it
     * is reloaded with the one-day file age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio629636_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * On connection the service instance is taken from the binder, the controls are refreshed and
     * a paused track of this playlist blinks. If the service holds a non-empty playlist that
     * isSameAs this one, the screen adopts that object, so both share one current index and mode;
     * if it holds none or an empty one, it receives this playlist; a different playlist is left in
     * place. Pending auto-play requests then run.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinker();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Same rule as refreshList: play only if the service is stopped, or paused on a
                // different playlist.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Unlike refreshList, track 0 is played here without checking the player
                    // state.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Called last, so the icons reflect the modes after the playlist was reconciled.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, then preloads this playlist's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Audio629636_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible, making a paused position
     * blink; resetTimeBlink stops it with the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles playback broadcasts from the service, ignoring all of them unless it plays this
     * playlist. State changes update the controls and blinking and redraw the list; position
     * changes move the seek bar; now-playing text and error messages go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.sylavia.songs.extra.STATE");
                intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
                // A missing extra or an unknown name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // The title is blanked unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi also restarts progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.sylavia.songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track; text arriving while the service is stopped
                // and the title shows something other than no_track blanks the title instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = Audio629636.this.getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlayerState()
                            == AudioService.PlayerState.Stopped)
                            && (Audio629636.this.statusText != null)
                            && !Audio629636.this.statusText.equals(Audio629636.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                Audio629636.this.setTrackTitle(nowPlaying);
            } else if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    Audio629636.this.setTrackTitle(errorString);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.sylavia.songs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes playlists produced by the manager service. For LOADED and EXPANDED it adopts
     * getCurrentPlaylist, reapplies the saved modes, passes it to the service and refreshes the
     * list and icons. NOT_LOADED falls back to expanding, and only an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old local one.
                boolean updateServicePlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Audio629636.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio629636.this.getShuffleMode();
                Playlist newPlaylist = Audio629636_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The saved modes win over those stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateIndicators();
                    // The loaded playlist is written back at once; the expanded one is not, since
                    // its request asks the manager to save.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this playlist starts blinking again after the new playlist
                    // is adopted.
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getPlayerState()
                            == AudioService.PlayerState.Paused)) {
                        startBlinker();
                    }
                }
            } else if ("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built again by expansion.
                Audio629636.this.expandPlaylist();
            } else if ("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Audio629636.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio629636.this.getShuffleMode();

                Playlist newPlaylist = Audio629636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateIndicators();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when getCurrentPlaylist returns null, so a failed expansion
                // cannot leave it spinning.
                stopRefreshSpinner();
            } else if ("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.sylavia.songs.Audio629636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the status names no constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the seek bar's queue, refreshing progress and time, and reposts itself one second
     * later only while the service is playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null)) {
                if (seekBar != null) {
                    String timeString;

                    int audioPosition = audioService.getPosition();
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        timeString = TimeFormatter.format(audioPosition);
                    } else {
                        seekBar.setProgress(audioPosition);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings cache entries into line with the disk and the player for every track of the playlist,
     * off the main thread; onStop cancels it and the loops stop at the next item. The result is
     * true when any entry changed, and only then does onPostExecute redraw the list. It reads all
     * state through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio629636 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                CacheItem cacheItem;
                String audioUrl;
                AudioItem audioItem;
                CacheItem.CacheState state;
                boolean useDiskCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                int itemCount;
                boolean isCurrentItem;

                // With a service bound, play states are synced as well; without one, only pinning
                // is checked.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    boolean currentPlaylist;
                    AudioItem currentItem = null;

                    if (sameList) {
                        currentPlaylist = true;
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentPlaylist = false;
                        // For another playlist no item can be current, since isCurrentItem also
                        // needs currentPlaylist.
                        currentItem = AudioItem.empty();
                    }

                    itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !this.isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            audioUrl = audioItem.uri;
                            isCurrentItem = currentPlaylist
                                    && audioItem.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(audioUrl)) {
                                cacheItem = activity.cacheService.getItem(audioUrl);

                                // A pinned entry whose file is gone, or with disk caching off, is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    if (!useDiskCache || !activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useDiskCache && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                state = cacheItem.state;

                                // With auto-download on, queued remote tracks that are not live
                                // streams are queued again for download.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player changes
                            // nothing.
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !this.isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            audioUrl = audioItem.uri;

                            if (activity.cacheService.containsItem(audioUrl)) {
                                cacheItem = activity.cacheService.getItem(audioUrl);

                                if (cacheItem.pinned) {
                                    if (!useDiskCache || !activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useDiskCache && activity.isCachedOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService;
                    audioCacheService = activity.cacheService;
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!this.isCancelled() && (Boolean) result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            return;
        }
    }
}
