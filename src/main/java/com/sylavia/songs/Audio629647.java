/*
 * Runs a playlist screen for a fixed set of audio tracks. It builds or loads the playlist through
 * the Audio629647_PlaylistManager service, shows it in a RecyclerView, and drives playback by
 * sending action intents to a bound AudioService. Receivers registered in onStart carry player
 * state, position, title and playlist-load results back into the seek bar, time labels, title and
 * list, and onStop unregisters them and unbinds again. Playlists cross to the manager through its
 * static loaded-playlist slot, which is set before a SAVE or EXPAND intent is started and read
 * after a LOADED or EXPANDED broadcast arrives. Long-press actions set a track as ringtone,
 * notification or alarm sound after the write-settings and storage permission steps, share a
 * track, manage its cache entry or fetch its info into managed dialogs 2 and 3, while shuffle and
 * repeat modes persist in shared preferences.
 */
package com.sylavia.songs;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own listener three times over: it handles the player buttons, and it is
 * passed as both the item-click and the context-menu listener when refreshTrackList creates the
 * PlaylistAdapter.
 */
public class Audio629647 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   private static boolean defaultFlag = true;

   /**
    * -1 means the accent color has not been resolved yet; onCreate fills it from ColorHelper, and
    * both share paths use its color name as fallback text when nothing else describes the track.
    */
   int accentColor = -1;

   /**
    * Static, so every instance of this activity shares one checker; isParentReachable asks it
    * about the "material" parent.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Mirrors whatever text setTrackTitleText last wrote, even when the title view is missing.
    * updatePlayerControls and the receiver compare it with the no_track string to decide whether
    * to overwrite the title, and it is saved in the instance bundle.
    */
   private String statusText;

   private int toolbarColor;

   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps pointing
    * at the service after onStop has unbound; serviceBound, not this field, tells whether the
    * binding is live.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   private Playlist playlist;
   private CacheBinding pendingCacheState;
   private CacheSyncTask cacheSyncTask;

   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private LocalBroadcastManager broadcastManager;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private TextView totalTimeView;
   /**
    * serviceBound becomes true in onServiceConnected and false on disconnect or onStop;
    * bindPending is raised before each bindService call so onStart does not bind a second time
    * while a connection is still on its way, and onStop unbinds when either flag is set.
    */
   private boolean serviceBound;
   private boolean cacheBound;
   private boolean bindPending;
   /**
    * Remembers that the refresh spinner should be shown once the options menu exists;
    * onCreateOptionsMenu acts on it, and it is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * When true, refreshTrackList and onServiceConnected start track 0 as soon as both the playlist
    * and the service are available.
    */
   private boolean autoPlayPending;

   /**
    * -1 in either field means no ringtone-type request is waiting. They hold the request id (1 to
    * 3) and track position across the permission dialog, the system permission prompt and the
    * write-settings screen.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackPosition = -1;

   private PlayerType playerType = PlayerType.STREAM;

   private ImageButton playButton;
   private ImageButton pauseButton;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Both are replaced by applyThemeColors; primary tints active controls and secondary tints the
    * shuffle and repeat indicators when their mode is off.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;
   /**
    * Feature switches read by onCreateContextMenu and onContextItemSelected to add and honour the
    * ringtone, notification, alarm and share entries; shareMenuEnabled decides whether the toolbar
    * share action stays in the menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Phase of the blink; each timer tick shows or hides the current-time label according to it and
    * then flips it.
    */
   private boolean titleBlinkOn;
   /**
    * Blinks the current-time label while this screen's track is paused; started on Paused and
    * stopped on Playing, Stopped, Preparing and in onStop.
    */
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
         }
      }
   });

   private void startTitleBlink() {
      if (titleBlinker != null) {
         titleBlinker.start();
      }
   }

   /**
    * Forces the label back to VISIBLE after stopping, because the timer may have stopped during
    * the hidden phase and would otherwise leave the time invisible.
    */
   private void stopTitleBlink() {
      if (titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Brings the player controls in line with the service. When this screen's playlist is the one
    * playing, it copies duration, position and title into the seek bar and labels and starts the
    * 1-second position poll if the service is playing; otherwise it shows the idle state with zero
    * times and the no_track title.
    */
   private void updatePlayerControls() {
      // Looked up again on every call because onStop sets seekBar to null.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlaybackActive()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // The now-playing text replaces the title only when no title is known or the
               // placeholder is showing, so an error message or newer text from a broadcast is not
               // overwritten.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitleText(audioService.getNowPlayingText());
               }

               int time = audioService.getPosition();
               String timeText;
               // The service reports -1 when it has no position; the bar and label then show 0 and
               // "0:00".
               if (time != -1) {
                  seekBar.setProgress(time);
                  timeText = TimeFormatter.format(time);
               }
               else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);

               time = audioService.getDuration();
               setTotalTimeText((time != -1 ? TimeFormatter.format(time) : "0:00"));

               if (audioService.isPlaying()) {
                  // Starts the poll loop; progressRunnable posts itself again every second for as
                  // long as the service reports it is playing.
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only when this screen's playlist is the active one;
            // the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlaybackActive()) {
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

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // Idle state: the bar is disabled and every label reset, so a finished or foreign
            // playlist shows no stale time.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlink();

            // recyclerView is set in onCreate; this path relies on that, since it is read without
            // a null check.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Polls the service once a second. A -1 position is passed to setProgress as is, which the
    * SeekBar clamps to its minimum of 0, and the label shows "0:00". The loop ends by itself on
    * the first tick after playback stops.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null && seekBar != null) {
            int millis = audioService.getPosition();
            if (millis != -1) {
               seekBar.setProgress(millis);
               setCurrentTimeText(TimeFormatter.format(millis));
            }
            else {
               seekBar.setProgress(millis);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressRunnable, 1000);
            }
         }
      }
   };

   /**
    * Each of these three setters caches its view on first use; if the layout has no such view the
    * text is dropped and the lookup is tried again next time.
    */
   private void setCurrentTimeText(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * statusText is written before the view lookup so the text survives into onSaveInstanceState
    * even when the title view is not present.
    */
   private void setTrackTitleText(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void updatePlayPauseButtons(boolean playing) {
      // The pause button is shown only when the service is playing this screen's playlist; a
      // different playlist playing in the service leaves the play button visible here.
      playing = (playing && isPlaybackActive());

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True when the service holds a playlist that matches this screen's playlist. Most receivers,
    * the prev/next buttons and the seek listener check this before touching the service.
    */
   private boolean isPlaybackActive() {
      return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
   }

   /**
    * SEQUENTIAL and any other mode set the plain shuffle drawable with the secondary tint; SHUFFLE
    * keeps whatever drawable is present and only changes the tint to primary.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF uses the plain repeat drawable with the secondary tint, ONE_TRACK switches to the
    * repeat-one drawable, and ALL_TRACKS keeps the plain drawable; both active modes end up with
    * the primary tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (mode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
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
    * Attaches the playlist to the list, restores the saved scroll position, then consumes any
    * pending autoplay request.
    */
   private void refreshTrackList() {

      if (recyclerView == null) {
         return;
      }

      // The adapter is created once, with this activity as all three listeners; later calls only
      // swap its playlist.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629647));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      // Autoplay needs both a playlist and a service; whichever arrives last, this method or
      // onServiceConnected runs the same check and starts the track.
      if (playlist == null || audioService == null) {
         return;
      }

      // autoPlayTrack comes from the launching intent. Example: AutoPlayTrack=2 with the service
      // stopped plays track 2, and the index is then reset to -1 whether or not it played, so a
      // later playlist refresh does not restart it.
      if (autoPlayTrack >= 0) {
         boolean playlistChanged = !(playlist.matches(audioService.getPlaylist()));
         // Playback is not interrupted: a track starts only if the service is stopped, or paused
         // on a different playlist.
         if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
         boolean playlistChanged = !(playlist.matches(audioService.getPlaylist()));
         if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
            playTrack(0);
         }
      }
      else {
         return;
      }

      // Reached after either autoplay branch, so a request is used up once both the playlist and
      // the service are present.
      autoPlayPending = false;
   }

   /**
    * requestId is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission request
    * code, so onRequestPermissionsResult can finish the same action.
    */
   private void setSoundWithPermission(int requestId, int trackPosition) {

      // Stored before the permission check because the rationale dialog,
      // onRequestPermissionsResult and onActivityResult all read them later.
      pendingRequestCode = requestId;
      pendingTrackPosition = trackPosition;

      if (ContextCompat.checkSelfPermission(
         this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // When the system says a rationale is due, a confirm dialog comes first; OK requests the
         // permission with the stored code, and Cancel or back clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int id) {
                  switch (id) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio629647.this,
                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                           pendingRequestCode);
                        break;

                     default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackPosition = -1;
               }
            });
         }
         else {
            // requestId doubles as the permission request code, so onRequestPermissionsResult can
            // map the answer back to ringtone, notification or alarm.
            ActivityCompat.requestPermissions(this,
               new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestId);
         }

         // The pending values are kept here; onRequestPermissionsResult uses and clears them once
         // the user has answered.
         return;
      }

      // Permission already held: the sound is set immediately with the stored position.
      switch (requestId) {
         case 1:
            setSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            setSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            setSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }

      // Cleared so a later onActivityResult or permission result cannot repeat the action.
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
   }

   /**
    * First step for a ringtone-type action when canWriteSettings is false. OK opens the system
    * write-settings screen for this package with request code 50; onActivityResult checks the
    * grant again and continues with setSoundWithPermission using the stored values.
    */
   private void requestWriteSettingsPermission(int requestId, int trackPosition) {

      pendingRequestCode = requestId;
      pendingTrackPosition = trackPosition;

      showConfirmDialog(getString(R.string.write_settings_permission_request),

                        new DialogInterface.OnClickListener() {
                           @TargetApi(Build.VERSION_CODES.M)
                           @Override
                           public final void onClick(DialogInterface dialog, int id) {
                              switch (id) {
                                 case DialogInterface.BUTTON_POSITIVE:
                                    // Both buttons reach this listener through showConfirmDialog,
                                    // so the which argument tells OK from Cancel.
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.sylavia.songs"));
                                    startActivityForResult(intent, 50);
                                    break;

                                 default:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                              }
                           }
                        },

                        new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingTrackPosition = -1;
                           }
                        });
   }

   @TargetApi(Build.VERSION_CODES.M)
   private boolean canWriteSettings() {
      // Settings.System.canWrite exists only from API 23, so older versions are treated as able to
      // write settings.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         return true;
      }
      return Settings.System.canWrite(this);
   }

   /**
    * Returns true when no TelephonyManager is available or the device reports a phone type other
    * than PHONE_TYPE_NONE, and false on devices without telephony. It gates the ringtone context
    * entry and the ringtone case of setSound.
    */
   private boolean isTelephonyIdle() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the position is valid,
    * the item is not a live stream and, for ringtones, isTelephonyIdle; the first failure shows a
    * toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
    * RingtoneManager type.
    */
   private void setSound(int position, int soundType) {
      if (isExternalStorageMounted()) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }

            if (item != null) {
               if (item.source.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone type is blocked here; notification and alarm sounds pass this
               // check on devices without telephony.
               if (!isTelephonyIdle() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The service replies with RINGTONE_SET or ERROR broadcasts, which
               // SetRingtoneReceiver receives.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.sylavia.songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.sylavia.songs.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(intent);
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
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The same click listener serves both buttons, so each caller switches on the button id; the
    * cancel listener covers back presses and touches outside the dialog.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   /**
    * Starts the track at position: marks it current in the playlist, hands the playlist to the
    * service, sends the play action with TRACK_INDEX, and then either binds or refreshes the
    * controls.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         // The current index moves even when the method later returns early because the adapter
         // has no such item or the service is missing.
         playlist.setCurrentIndex(position);
      }

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         item = adapter.getItem(position);
      }

      if (item == null) {
         return;
      }

      if (audioService != null) {
         audioService.setPlaylist(playlist);
         // Every hand-over of a playlist to the service in this class writes startIndex 0 and
         // autoStart false as well.
         audioService.startIndex = 0;
         audioService.setAutoStart(false);
      }
      else {
         return;
      }

      // The action string and class both come from the service instance, so the intent targets the
      // same service class that is bound.
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", position);
      startService(serviceIntent);

      // Cleared so the next setTrackTitleText looks the view up again.
      trackTitleView = null;

      // After onStop audioService may still be set while unbound; in that case binding again lets
      // onServiceConnected refresh the controls, otherwise they are refreshed now.
      if (!serviceBound) {
         bindPending = true;
         bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
         updatePlayerControls();
      }
   }

   /**
    * On connection the activity takes the service from the binder, refreshes the controls,
    * reconciles playlists and runs any pending autoplay. bindPending is not lowered here; onStop
    * clears it together with serviceBound.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // serviceReference.get() may yield null, which is why the code below checks audioService
         // again.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         // Flag raised before updatePlayerControls so code it reaches sees a bound service.
         serviceBound = true;

         updatePlayerControls();

         if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startTitleBlink();
         }

         // An empty or missing service playlist gets this screen's list; a matching one replaces
         // this screen's list, so both sides share one Playlist object and index or mode changes
         // made by the service show up in the rows.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Example: a fresh service with an empty playlist receives this screen's list and does
            // not start on its own.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            } else if (playlist.matches(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // Same autoplay rule as refreshTrackList; the autoPlayPending branch starts track 0
            // without checking the service state.
            if (autoPlayTrack >= 0) {
               boolean playlistChanged = !(playlist.matches(audioService.getPlaylist()));
               if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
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

         // Icons are set here because the saved modes may differ from what the layout shows at
         // inflation.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      // Only the flag is lowered; audioService keeps its reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Cache service binding: on connect it selects "audio_cache.dat" and preloads this screen's own
    * cache file; on disconnect the flag and pendingCacheState are cleared.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheBound = true;
         cacheService.selectCache("audio_cache.dat");
         cacheService.preload("Audio629647_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         pendingCacheState = null;
      }
   };

   // Hands a freshly loaded playlist to the service, keeping the service's current track
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      // Called after this.playlist has already been set to loadedPlaylist, so the matches check
      // below compares the service's list with the freshly loaded one.
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         // With no service playlist nothing is remapped; the loaded list is simply handed over at
         // the end.
         if (servicePlaylist != null) {
            Playlist.verify();

            // If the service already plays a matching list, index remapping is skipped and only
            // the player state is copied.
            if (!servicePlaylist.matches(playlist)) {
               // A service list that is neither matching nor the same as the loaded list belongs
               // to other content; the method returns and leaves the service untouched.
               if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                  return;
               }

               // Remaps the service's current track into the loaded list. Example: the service's
               // index is -1 but it is playing item X, which sits at position 6 in the loaded
               // list, so indexOf gives 6; if the item is not found, its uri is looked up instead.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem serviceCurrentItem = audioService.getCurrentItem();
                  if (serviceCurrentItem != null) {
                     currentIndex = loadedPlaylist.indexOf(serviceCurrentItem);
                     if (currentIndex == -1) {
                        currentIndex = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }

               // A -1 or out-of-range result leaves the loaded list's own current index unchanged.
               if (loadedPlaylist.isValidIndex(currentIndex)) {
                  loadedPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The service's player state is copied so saveListPosition records what the service is
            // actually doing.
            loadedPlaylist.playerState = audioService.getPlayerState();
         }
         // Reached whenever the service's list is missing or matches, and also after remapping.
         audioService.setPlaylist(loadedPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Reacts to broadcasts from AudioService only while this screen's playlist is the active one;
    * broadcasts about another playlist are dropped at once.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlaybackActive()) {
            return;
         }
         if ("com.sylavia.songs.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.sylavia.songs.extra.STATE");
            int playerType = intent.getIntExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);

            // The STATE extra must be a PlayerState constant name; Enum.valueOf throws on null or
            // an unknown name.
            AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);

            switch (playerState) {
               // Playing re-syncs everything through updatePlayerControls, which also restarts the
               // position poll.
               case Playing:
                  updatePlayerControls();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;

               // Paused keeps the time showing but starts the blink to mark the pause.
               case Paused:
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  break;

               // Stopped rewinds the bar and the label and ends the blink.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTitleBlink();

                  // The no_track placeholder is kept as is; any real title is blanked.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }
                  break;

               // While the service prepares, the new title is shown and the pause button appears,
               // so the controls already read as playing.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change so their per-track indicators follow the
            // player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // Ignored until updatePlayerControls has found the seek bar.
         if ("com.sylavia.songs.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar == null) {
               return;
            }

            // A missing extra counts as position 0.
            int seekPosition = intent.getIntExtra("com.sylavia.songs.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);

            String timeText = TimeFormatter.format(seekPosition);
            setCurrentTimeText(timeText);

            return;
         }

         if ("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String titleText = intent.getStringExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT");
            // An empty text shows the placeholder; a real text arriving while the service is
            // stopped and a title is showing blanks the title instead, matching the Stopped case.
            if (titleText == null || titleText.length() == 0) {
               titleText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               titleText = "";
            }
            setTrackTitleText(titleText);

            return;
         }

         // Registered in onStart but needs no handling here; track changes reach the UI through
         // the STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts.
         if ("com.sylavia.songs.broadcast.TRACK_CHANGED".equals(action)) {
            return;
         }

         // The message stays in the title; because statusText is then not the placeholder,
         // updatePlayerControls does not overwrite it with the now-playing text.
         if ("com.sylavia.songs.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.sylavia.songs.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitleText(errorMessage);
            }

            return;
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Follows the manager's results. A LOAD answers PLAYLIST_LOADED (adopt, sync, refresh, save) or
    * PLAYLIST_NOT_LOADED (start an expansion); an EXPAND answers PLAYLIST_EXPANDED (adopt, sync,
    * refresh, hide the spinner) or ERROR with ERROR_EXPANDING (hide the spinner).
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Computed before this.playlist is replaced: true when the service has no playlist or
            // holds a list matching the old one, in which case the loaded list is pushed to the
            // service below.
            boolean isCurrentPlaylist = (
               (audioService != null)
               && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
            );

            // Modes are read before the switch, so the saved modes (or those of the old list)
            // carry over to the loaded list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager passes the playlist through its static slot rather than in the intent.
            Playlist loadedPlaylist = Audio629647_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Syncing runs before the list refresh so refreshTrackList's autoplay check sees
               // the service's new playlist.
               syncServicePlaylist(playlist);

               refreshTrackList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The freshly loaded list is written back through the manager straight away.
               savePlaylistFile();

               if (isCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updatePlayerControls();

               // Re-applies the paused blink, since updatePlayerControls does not start it.
               if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                  startTitleBlink();
               }
            }

            return;
         }

         // No usable saved playlist: the tracks are expanded from the resource arrays instead.
         if ("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();

            return;
         }

         // Same adoption steps as PLAYLIST_LOADED, without the immediate save or the control
         // refresh.
         if ("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isCurrentPlaylist = (
               (audioService != null)
               && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
            );

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio629647_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshTrackList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (isCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner is hidden whether or not a playlist came back.
            hideRefreshAction();

            return;
         }

         if ("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            return;
         }

         if ("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.sylavia.songs.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The STATUS extra must be a PlaylistStatus name; Enum.valueOf throws otherwise.
               // Only ERROR_EXPANDING has a reaction here.
               PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
               switch (statusCode) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Receives SetRingtoneService's result broadcasts; both actions are accepted without any
    * visible reaction.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.sylavia.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            return;
         }

         if ("com.sylavia.songs.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Lowercases "Audio" and appends "_event", giving "audio_event".
    */
   private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio629647_activity_title);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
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
    * Delegates to the shared static checker with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999" gives
    * "Song (A, 1999)", and a shareable item then gets " " plus its uri appended; the result is
    * always passed through the listening_to format string.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";

      // The do/while(false) is a block that break can leave early; it never loops.
      do {
         if (item == null) {
            break;
         }

         String title = item.title;
         // Without a title only the uri is used, when present, and neither metadata nor the share
         // uri is added; a null item leaves the text empty.
         if (title == null || title.length() <= 0) {
            String fileName = item.uri;
            if (fileName != null && fileName.length() > 0) {
               text = item.uri;
            }
            break;
         }

         String artist = item.artist;
         String album = item.album;
         String year = item.year;

         boolean hasArtist = (artist != null && artist.length() > 0);
         boolean hasAlbum = (album != null && album.length() > 0);
         boolean hasYear = (year != null && year.length() > 0);
         // Present fields are joined with ", " inside one pair of parentheses, in the order
         // artist, album, year.
         if (hasArtist || hasAlbum || hasYear) {
            text = title + " (";
            if (hasArtist) {
               text = text + artist;
               if (hasAlbum) {
                  text = text + ", " + album;
               }
               if (hasYear) {
                  text += ", " + year;
               }
            }
            else if (hasAlbum) {
               text = text + album;
               if (hasYear) {
                  text += ", " + year;
               }
            }
            else if (hasYear) {
               text += year;
            }

            text += ")";
         }
         else {
            text = title;
         }

         // The uri is appended for shareable items even when the title text is empty, in which
         // case no leading space is added.
         if (item.isShareable()) {
            if (text.length() > 0) {
               text += " ";
            }

            text += item.uri;
         }
      } while (false);

      return getString(R.string.listening_to, text);
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; callers pass only the ringtone,
    * notification and alarm constants, and any other value throws.
    */
   private String getSoundTypeName(int soundType) {
      int stringId;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return getString(stringId);
   }

	/**
	 * Returns true only for a non-null string that differs from lastHtml; null is never reported
	 * as different.
	 */
	private boolean isDifferentHtml(String html) {
		if (html != null && !html.equals(lastHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Display rotation captured in onCreate; -1 means it could not be read.
	 */
	private int displayRotation = -1;

	// UI
	private View trackInfoView;
	/**
	 * These fields hold the contents of track-info dialog 2; they are filled by showTrackInfo,
	 * saved in onSaveInstanceState and read back in onCreate so the dialog can be rebuilt after
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// State
	AudioItem pendingItem;
	/**
	 * The running info fetch, created in onPrepareDialog for dialog 3; cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Declared volatile; it is written in the metadata task's onError and read by isDifferentHtml,
	 * and saved across recreation.
	 */
	volatile String lastHtml;

	/**
	 * Index requested by the launching intent; -1 means none or already consumed.
	 */
	int autoPlayTrack = -1;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered on every onPause.
	 */
	private boolean retainedConfig;

	/**
	 * The scroll position and player state are saved on every pause, so they survive even if the
	 * activity is killed afterwards.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainedConfig = false;
	}

	/**
	 * Scrolls to the saved row from the activity's private preferences; with nothing saved it
	 * scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The stored row may exceed a shorter playlist; the index is handed to the layout
			// manager unchanged.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row plus the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 comes back when no row is completely visible, for example on an empty list, and
			// is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True when Playlist.isExpandable reports that the track resources must be expanded through
	 * the manager service. It chooses between loading via the manager and building the list
	 * directly, and it decides whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Completion callback of the info fetch. It clears the task references, then on the UI thread
	 * closes progress dialog 3, fills the track-info fields from the item and any stream metadata,
	 * and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		// The handler was created with the activity on the main thread, so posting moves the
		// dialog work onto the UI thread whatever thread the callback came from.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing rather than dismissing makes the next showDialog(3) build and
					// prepare a fresh progress dialog.
					removeDialog(3);

					String NEWLINE = System.getProperty("line.separator");
					String metadataText = "";
					// TrackMetadata.empty() is compared by identity; that sentinel means there is
					// no stream data to show.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero status counts as online; the remaining lines are listener
						// counts and bitrate formatted through string resources.
						metadataText = (((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NEWLINE
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE
								+ getString(R.string.metadata_bitrate, metadata.bitrate));
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadataText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are blanked, so onPrepareDialog hides those sections;
					// only title, stream data and description can show.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is raised first, because onPrepareDialog fills the view
					// only while it is true.
					showDialog(2);

					isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and the player. It returns
	 * Boolean true when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, cache service and audio service the pass reads; it must be
		 * set before execute.
		 */
		Audio629647 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			// Without a playlist or a connected cache service there is nothing to reconcile and
			// the result is false.
			if (playlist == null || activity.cacheService == null) {
				if (playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				return Boolean.valueOf(changed);
			}

			// With caching disabled, every file check below counts as missing.
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownload();

			// Two passes: with a service the current track's state is also mirrored; without one
			// only the files are checked.
			if (activity.audioService != null) {
				boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() stands in for the current
				// item.
				AudioItem currentItem = (playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());

				int numItems = activity.playlist.size();
				for (int i = 0; i < numItems; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String key = item.uri;
					// The per-row check stops early if the task is cancelled, for instance from
					// onStop.
					boolean isCurrentItem = item.isSameAs(currentItem);

					if (activity.cacheService.containsItem(key)) {
						CacheItem cacheItem = activity.cacheService.getItem(key);
						// A flagged entry whose file is gone (or caching is off) has its flag
						// cleared.
						if (cacheItem.pinned) {
							boolean fileExists = (cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
									&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName))
									.exists())));
							if (!fileExists) {
								activity.cacheService.setItemFlag(key, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = (cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
									&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName))
									.exists())));
							if (fileExists) {
								activity.cacheService.setItemFlag(key, true);
							}
							else {
								activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						// This is the state read from the entry before the updates above, so a
						// DOWNLOADED entry just reset to NONE is still seen as DOWNLOADED here.
						CacheItem.CacheState state = cacheItem.state;

						// Queued entries are handed to the download queue only when auto-download
						// is on and the item can be cached and is not a live stream.
						if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.source.isLiveStream()) {
								activity.cacheService.enqueueDownload(item.uri);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// Rows still marked PLAYING or STREAMING that are not the service's
							// current track are set to STOPPED.
							if (!playlistMatch || !isCurrentItem) {
								activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The current row's state comes from the player: STREAMING or PLAYING while
					// playing, PAUSED while paused.
					if (playlistMatch && isCurrentItem) {
						CacheItem.CacheState state;
						if (activity.audioService.isPlaying()) {
							state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						}
						else if (activity.audioService.isPaused()) {
							state = CacheItem.CacheState.PAUSED;
						}
						else {
							// Any other player state leaves the current row's entry as it is.
							continue;
						}

						activity.cacheService.setItemState(key, state);
						changed = true;
					}
				}
			}
			else {
				// Without an audio service, only the file checks run and player states are left
				// alone.
				int numItems = activity.playlist.size();
				for (int i = 0; i < numItems; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String key = item.uri;
					if (activity.cacheService.containsItem(key)) {
						CacheItem cacheItem = activity.cacheService.getItem(key);
						// A flagged entry whose file still exists needs no change and is skipped
						// without counting.
						if (cacheItem.pinned) {
							boolean fileExists = (cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
									&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName))
									.exists())));
							if (fileExists) {
								continue;
							}

							activity.cacheService.setItemFlag(key, false);
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// Same DOWNLOADED rule as in the first pass.
							boolean fileExists = (cacheEnabled && (activity.cacheService != null && cacheItem.fileName != null
									&& (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName))
									.exists())));
							if (fileExists) {
								activity.cacheService.setItemFlag(key, true);
							}
							else {
								activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
							}
						}
						else {
							continue;
						}

						// Reached only after one of the cache updates above.
						changed = true;
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * No redraw when the task was cancelled, nothing changed or the list is gone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			if (isCancelled() || !changed || activity.recyclerView == null) {
				return;
			}

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The refresh item of the options menu; null when the menu has not been created or refresh is
	 * not offered.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Expands the refresh item's action view if the menu already exists; otherwise
	 * startProgressWhenReady stays set so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		boolean showSpinner = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showSpinner = false;
		}

		startProgressWhenReady = showSpinner;
	}

	/**
	 * Collapses the spinner and drops any deferred request to show it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Starts an expansion of the resource tracks in the manager service, which replies with
	 * PLAYLIST_EXPANDED or ERROR, and shows the refresh spinner meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sylavia.songs.Audio629647.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio629647_PlaylistManager.class);

		// An unfilled playlist with this screen's path, modes and id goes into the manager's
		// static slot as the expansion target.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio629647/playlist_1075329_794668_629647";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		// The slot is filled before startService so the manager finds it when it handles EXPAND.
		Audio629647_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629647_track_files);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629647_track_titles);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629647_track_descriptions);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629647_track_types);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629647_playlist.json");
		// Asks the manager to write the expanded list to the playlist file afterwards.
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sets up views and listeners, restores saved state, reads the autoplay request and then
	 * either starts a playlist load, builds the playlist directly, or waits for an operation the
	 * manager already has under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629647_activity_title);

		// The stub is replaced by the music_controls layout; with NO_ID as inflated id the
		// inflated root keeps its own layout id.
		ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			View inflated = playerControlsStub.inflate();
			if (inflated == null) {
				playerControlsStub.setVisibility(View.GONE);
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

		// The recycler view must exist in audio_main; several methods use it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; -1 marks it as not yet known.
		if (accentColor == -1) {
			accentColor = ColorHelper.getAccentColor(this);
		}

		boolean getTrackInfo = false;

		// Restores dialog, title and refresh state saved by onSaveInstanceState; the string keys
		// must match the constants used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfo = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title is re-applied straight away so the label does not briefly show the
			// layout's default text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			// These three flags let a recreated screen show the spinner and refresh item without
			// recomputing.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get autoplay track index
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asked for no particular track or the screen is being recreated;
			// refreshTrackList and onServiceConnected consume the value.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		// Nothing in this method asks for the first-track autoplay.
		autoPlayPending = false;

		// When the manager is already loading, no second request is started; the running one
		// reports through the broadcast receiver.
		if (!Audio629647_PlaylistManager.isLoading(this)) {
			// Expandable track resources go through the manager; otherwise the playlist is built
			// from the resource arrays right here.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio629647_track_types, R.array.Audio629647_track_files);

			if (playlistExpandable) {
				// Load playlist data on background thread
				needRefreshAction = true;
				// maxAgeMillis is 0 while track info is showing or being fetched, and 86400000 ms
				// (24 hours) otherwise.
				long maxAgeMillis = ((showingTrackInfo || getTrackInfo) ? 0 : 86400000L);
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Self-expand the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path and identity as expandPlaylist uses, so both routes produce playlists
				// with matching ids.
				expander.path = "Audio629647/playlist_1075329_794668_629647";
				expander = expander.fromResources(this, R.array.Audio629647_track_files,
					R.array.Audio629647_track_titles, R.array.Audio629647_track_descriptions,
					R.array.Audio629647_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.id = this.getClass().getName();
				// Built synchronously, so refreshTrackList can attach it at once.
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else {
			// On recreation the flags come from the bundle; only a fresh start computes them
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio629647_track_types, R.array.Audio629647_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Re-shows the spinner for an expansion that is still running.
			if (Audio629647_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// The rotation is read only here.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Binds to the audio service if neither bound nor binding, registers the three local
	 * receivers, and shows the controls' idle or current state until the connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is asynchronous; bindPending blocks a second bind until onStop clears it.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent serviceIntent = new Intent("com.sylavia.songs.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, and onStop sets them back to null, so
		// registrations stay paired with unregistrations.
		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sylavia.songs.Audio629647.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Usually runs before the service connects and shows the idle state; onServiceConnected
		// refreshes it again.
		updatePlayerControls();
	}

	/**
	 * The file name is fixed rather than per screen, so the shuffle and repeat modes stored in it
	 * apply to every activity that reads this file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sylavia.songs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The default is SEQUENTIAL, so this returns null only when no preferences object is
	 * available; a stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same lookup for repeat mode, defaulting to OFF.
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Falls back from the saved mode to the playlist's mode, then the service's mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Same fallback order for repeat mode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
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
	 * Coming back from stopped, an expandable playlist is checked with the manager: EXPANDED
	 * starts a new expansion, SAVED reloads the file with a 24-hour maximum age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio629647_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the playlist when expandable, cancels the cache pass, unbinds the service, unregisters
	 * the receivers, drops cached views and stops the blink and spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so two saves do not overlap.
		if (playlistExpandable && !Audio629647_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still pending, so a connection that never called back is
		// released.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so the next onStart looks the views up again.
		trackTitleView = null;
		seekBar = null;

		stopTitleBlink();
		hideRefreshAction();
	}

	/**
	 * Puts the current playlist into the manager's static slot, then starts a SAVE to the JSON
	 * file; a null playlist is put in the slot as well.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.sylavia.songs.Audio629647.PlaylistManager.action.SAVE", null, this, Audio629647_PlaylistManager.class);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629647_playlist.json");

		Audio629647_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Starts a LOAD of the JSON file; the manager replies with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, the latter leading to an expansion.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent("com.sylavia.songs.Audio629647.PlaylistManager.action.LOAD", null, this, Audio629647_PlaylistManager.class);
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629647_playlist.json");
		// The manager receives the age limit in milliseconds; the value it applies is its own.
		intent.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Routes the player buttons by view id; play, pause and stop send service actions, prev and
	 * next fall back to moving the playlist cursor, and the indicators cycle modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();

		// Play always hands this screen's playlist to the service, so pressing it takes over from
		// whatever playlist the service held.
		if (id == R.id.play) {

			// With no service the method goes on to the later id checks, none of which match, and
			// nothing happens.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the playlist's current index, or 0 without a playlist.
				serviceIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				serviceIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return;
			}
		}
		else if (id == R.id.pause) {
			// Pause goes to the service even when it plays another playlist.
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return;
		}

		if (id == R.id.stop) {

			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			return;
		}

		// While this screen's list is active the service changes tracks; otherwise only the
		// playlist cursor moves and the rows redraw, without starting playback.
		if (id == R.id.prev) {

			if (isPlaybackActive()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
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

			return;
		}

		if (id == R.id.next) {

			if (isPlaybackActive()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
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

			return;
		}

		if (id == R.id.indicator_shuffle) {

			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

			return;
		}
	}

	/**
	 * Tapping a row plays it; negative indices are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEventName();

		getActivityTitleForAnalytics();
	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's playlist, updates
	 * the icon, persists the mode and shows the description as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description) {

		// Switching to SHUFFLE generates a new order for this screen's list.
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

		// The service's list is reshuffled only when it lacks the same tracks as this screen's
		// list; a list with the same tracks is left in its current order.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean generateShuffledList = ((playlist == null) || !(servicePlaylist.hasSameTracks(playlist)));
				if (generateShuffledList) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && (description.length() > 0)) {
			showToast(description);
		}
	}

	/**
	 * Applies the repeat mode through the service setter and to this screen's playlist, then
	 * persists it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && (description.length() > 0)) {
			showToast(description);
		}
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick toggles replace the text instead of queueing separate toasts;
	 * empty text is ignored.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Works out primary and secondary colors and tints the player controls; -1 means take primary
	 * from the toolbar theme's text color.
	 */
	private void applyThemeColors(int colorTheme) {

		// -1 is also the int value of opaque white, so a passed color of 0xFFFFFFFF takes this
		// theme path.
		if (colorTheme == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
			}
		}
		else {
			primaryColor = colorTheme;
		}
		// Secondary equals primary unless the toolbar theme exists to supply an inactive variant.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators are reset to the secondary tint here; updateShuffleIcon and
		// updateRepeatIcon apply the mode-specific tint when they run.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);

	}

	/**
	 * -1 as dominant color means none was found and the controls background is left unchanged; the
	 * text color is always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int textColor) {
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);

	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission and pick the ringtone, notification or
	 * alarm type; other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				// An empty grantResults array, as delivered for an interrupted request, counts as
				// a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not consulted; canWriteSettings is asked again instead.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continues with the storage-permission step for the action stored before leaving.
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Bundle keys; onCreate reads the same keys as string literals, so a rename here has to be
	 * made there too.
	 */
	private static final String LAST_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Saves the track-info dialog contents, the refresh flags and the title text for onCreate to
	 * restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An item whose info fetch was still running is saved so onCreate knows a fetch was under
		// way.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// scroll key is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Records that the instance is being retained across a configuration change; onPause resets
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items, and shows a spinner
	 * deferred by showRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the toolbar with its own icon when enabled, and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// TrackList Expandable
		if (needRefreshAction) {
			// Kept for showRefreshAction and hideRefreshAction.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows the spinner that was asked for before the menu existed.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			// Set to null so showRefreshAction only records the request from now on.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base-class overload receives the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleResId;
				switch (shuffleMode) {
					case SEQUENTIAL:
						shuffleResId = R.id.shuffle_mode_off;
						break;

					// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
					case SHUFFLE:
					default:
						shuffleResId = R.id.shuffle_mode_on;
						break;
				}

				MenuItem subMenuItem = submenu.findItem(shuffleResId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatResId;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;

					default:
						repeatResId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subMenuItem = submenu.findItem(repeatResId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options-menu choices; entries not marked handled here are passed on to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retValue = false;

		int id = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (id) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				retValue = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// retValue stays false for the shuffle entries, so they are also passed to the base
			// class after the mode is set.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				shuffleMode = ((id == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
				if (id == R.id.repeat_mode_single) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
				}
				else if (id == R.id.repeat_mode_all) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
				// Repeat entries take effect only when a playlist exists; without one they go to
				// the base class unchanged.
				if (playlist != null) {
					retValue = true;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				retValue = true;
				break;

			// The share text prefers the service's now-playing text and current item, then this
			// screen's current track, then the accent color name as fallback.
			case R.id.share:
				String shareDescription = "";
				// The no_track placeholder never becomes share text.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareDescription = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareDescription.length() > 0) {
							shareDescription += " ";
						}
						shareDescription += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has no track and this playlist has a current
					// index.
					shareDescription = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareDescription.length() == 0) {
					shareDescription = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareDescription);

				startActivity(sendIntent);

				retValue = true;
				break;

			// The scroll position is saved first, so the list returns to it when the expanded
			// playlist is attached.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				retValue = true;
				break;

			default:
				break;
		}

		return (retValue || super.onOptionsItemSelected(item));
	}

	/**
	 * The group id carries the action and the item id carries the track position;
	 * onContextItemSelected decodes both. An invalid position adds no entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also depends on isTelephonyIdle, the same check setSound applies.
			if (ringtoneEnabled && isTelephonyIdle()) {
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

	/**
	 * Dispatches a context-menu action by group id for the track whose position is the item id;
	 * handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int trackPosition = item.getItemId();

		// Item id -1 does not identify a track and goes straight to the base class.
		if (trackPosition == -1) {

			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;
		int groupId = item.getGroupId();

		switch (groupId) {
			// Opening progress dialog 3 starts the info fetch for pendingItem in onPrepareDialog.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm first need the write-settings grant; the
					// storage permission check follows in setSoundWithPermission.
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackPosition);

					}
					else {
						// Returns right away; the action resumes in onActivityResult after the
						// settings screen.
						requestWriteSettingsPermission(1, trackPosition);
						return true;
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackPosition);

					}
					else {
						requestWriteSettingsPermission(2, trackPosition);
						return true;
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackPosition);

					}
					else {
						requestWriteSettingsPermission(3, trackPosition);
						return true;
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(trackPosition);
						if (audioItem != null) {
							String shareDescription = buildNowPlayingText(audioItem);
							if (shareDescription.length() == 0) {
								shareDescription = getString(R.string.listening_to, ColorHelper.getColorName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareDescription);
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

			// Groups 14 and 15 both start the track at the pressed position.
			case 14:
			case 15:
				// Play the track
				playTrack(trackPosition);

				getAnalyticsEventName();

				getActivityTitleForAnalytics();

				break;

			case 16:
				// Pause the track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					// Pause, stop and reset act on the service only when the pressed row is the
					// current track of the active playlist.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case 17:
				// Stop the track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case 18:
				// Reset the track's saved position
				if (audioService != null && playlist != null) {
					boolean positionReset = false;

					// For the current track the service seeks to 0 and the cached position is
					// cleared; for any other track only the cached position is cleared, if the
					// cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(trackPosition), 0);
						}
						positionReset = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(trackPosition), 0);
						positionReset = true;
					}

					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case 12:
				// Download the track
				if (playlist != null) {
					audioItem = playlist.getItem(trackPosition);
					// Only cacheable, non-live items are downloaded; without a bound cache service
					// the request goes in an intent to AudioCacheService.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri);
						}
						else {
							Intent serviceIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case 11:
				// Download the track, with autoplay
				if (playlist != null) {
					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						String audioFileUrl = audioItem.uri;

						// Separate request codes keep the PendingIntents apart, since
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same.
						int requestId = IdGenerator.next();

						PendingIntent autoPlayIntent = null;

						Playlist playlistCopy = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.sylavia.songs.audio.action.PLAY", null, this, AudioService.class);

						serviceIntent.putExtra("com.sylavia.songs.extra.TRACK_INDEX", trackPosition);
						serviceIntent.putExtra("com.sylavia.songs.extra.PLAYER_TYPE", 0);

						if (playlistCopy != null) {
							serviceIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", playlistCopy.id);
						}
						serviceIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_MANAGER_PREFIX", Audio629647_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.sylavia.songs.extra.TITLE", title);
						}

						// The play intent carries a PendingIntent that reloads the playlist file,
						// together with the playlist id and manager prefix.
						Intent loadIntent = Audio629647_PlaylistManager.createLoadIntent(this, "Audio629647_playlist.json");
						serviceIntent.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
						loadIntent, 0));
						// The cache service fires this PendingIntent once the download completes,
						// which starts the track.
						autoPlayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);

						// A null PendingIntent means playback cannot be scheduled, and the user
						// gets an error toast instead.
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioFileUrl, false, true, autoPlayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.sylavia.songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioFileUrl);
								downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.sylavia.songs.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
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

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				// Cancel the download
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Deleting falls back to an intent to AudioCacheService when no cache service is
			// bound.
			case 19:
				// Delete the cached copy of the track
				if (playlist != null) {
					audioItem = playlist.getItem(trackPosition);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent serviceIntent = new Intent("com.sylavia.songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.sylavia.songs.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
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
	 * Builds managed dialog 2 around an inflated track-info view and dialog 3 as a cancellable
	 * progress dialog; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
				// inside the dialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

				break;

			// The indeterminate progress shown while track info is fetched.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) creates a new one and starts a new fetch.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;

							removeDialog(3);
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
	 * Fills the track-info dialog from the stored fields, or for dialog 3 starts the info fetch
	 * that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section's heading, divider and text are shown together when its field has
				// text and hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					final TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Scrolling is posted so it runs after layout; the offset comes from
							// onSaveInstanceState or is reset to 0 by showTrackInfo.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// The fetch runs for pendingItem; without one the dialog is removed again.
				final AudioItem item = pendingItem;
				if (item != null) {
					final TrackInfoCallback callback;
					if (item.source.isLiveStream()) {
						// Live streams are fetched only when isDifferentHtml reports true for the
						// uri; otherwise the info is shown at once with empty metadata.
						if (isDifferentHtml(item.uri)) {
							pendingItem = item;
							metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
								@Override
								public final void onMetadataLoaded(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public final void onError(String html, int code) {
									// Only a page that does not parse (-1) or an HTTP error (-3) is kept.
									if (code == -3 || code == -1) {
										lastHtml = html;
									}
								}
							});
							metadataTask.execute(new String[] { item.uri });
						}
						else {
							// Runs without a progress phase, so showTrackInfo removes dialog 3
							// right away.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						// Assets are read from the APK through a file descriptor; other items are
						// read from their uri.
						pendingItem = item;
						callback = new Audio629647$17(this, item);

						if (item.isAsset()) {
							metadataTask = new AssetInfoTask(callback);

							try {
								String filename = item.uri;
								// Assets in a playlist folder are opened as folder/uri; an empty
								// folder leaves the name unchanged.
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									filename = (assetFolder + "/" + filename);
								}

								metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							}
							catch (IOException e) {
								// When the asset cannot be opened, the fetch is abandoned and the
								// progress dialog removed.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
						else {
							metadataTask = new RemoteInfoTask(callback);
							metadataTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// Removal is posted because this code runs while the dialog is being prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Cancels any running info fetch and drops the item and service references before the base
	 * class finishes.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		// The only place audioService is cleared; onStop leaves it set.
		audioService = null;

		super.onDestroy();
	}

}
