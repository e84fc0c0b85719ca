package com.sylavia.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: an asset through its file descriptor, a remote file
 * or live stream by its address. Screens bind it for its state and start it with the actions its
 * getters name; it tells them what happens through local broadcasts, and shows a notification
 * while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	private static final String ACTION_PREFIX = "com.sylavia.songs.audio.action.";
	private static final String EXTRA_PREFIX = "com.sylavia.songs.extra.";
	private static final String BROADCAST_PREFIX = "com.sylavia.songs.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the playlist managers' hooks.
	 */
	private static AudioService instance;

	/**
	 * The track a PLAY without a usable TRACK_INDEX starts from.
	 */
	public int startIndex;

	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoStart;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	/**
	 * A deferred play waits for the playlist with this id to be loaded, then plays pendingIndex.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * A playlist manager has loaded a playlist: a deferred play waiting for it starts now.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		offerPlaylist(loaded);
	}

	/**
	 * A playlist manager has expanded a playlist and hands over the expanded one.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		offerPlaylist(expanded);
	}

	/**
	 * The managers call from their worker thread; the player is only touched on the main thread.
	 */
	private static void offerPlaylist(final Playlist offered) {
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(offered);
				}
			});
		}
	}

	private void takePlaylist(Playlist offered) {
		if (offered != null && offered.size() > 0 && pendingPlaylistId != null && pendingPlaylistId.equals(offered.id)) {
			int index = pendingIndex;
			pendingPlaylistId = null;
			pendingIndex = -1;
			setPlaylist(offered);
			if (offered.isValidIndex(index)) {
				play(index);
			}
			else if (!autoStart) {
				play(startIndex);
			}
		}
	}

	String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * With auto-start on, the new playlist starts playing at once from startIndex.
	 */
	void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
			if (autoStart) {
				play(startIndex);
			}
		}
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	PlayerState getPlayerState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while the current track comes over the network rather than from the app.
	 */
	boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/**
	 * In milliseconds, or -1 without a track.
	 */
	int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds, or -1 without a track or for a live stream.
	 */
	int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	void seekTo(int millis) {
		if (hasTrack()) {
			player.seekTo(millis);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlayIntent(intent);
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the current playlist; a paused track of that index resumes. A PLAY for
	 * another playlist (PLAYLIST_ID) waits until PLAYLIST_LOAD_INTENT has loaded that playlist.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
					broadcastError(e.toString());
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
		}
		if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlayerState.Playing);
			showNotification();
		}
		else {
			play(index);
		}
	}

	private void play(int index) {
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index)) {
			setState(PlayerState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
				finally {
					descriptor.close();
				}
			}
			else {
				player.setDataSource(currentItem.uri);
			}
			setState(PlayerState.Preparing);
			broadcastNowPlayingText();
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlayerState.Stopped);
			broadcastError(currentItem.title + ": " + e.getMessage());
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlayerState.Playing);
		showNotification();
	}

	/**
	 * The end of a track moves on as the repeat and shuffle modes say; past the last track with
	 * repeat off, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist == null) {
			stop();
			return;
		}
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		if (playlist.getCurrentIndex() == -1) {
			stop();
		}
		else {
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		releasePlayer();
		setState(PlayerState.Stopped);
		stopForeground(true);
		broadcastError((currentItem != null ? currentItem.title + ": " : "") + "error " + what + "/" + extra);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mediaPlayer.getCurrentPosition());
		broadcast(intent);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		state = PlayerState.Stopped;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void showNotification() {
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.listening_to, getNowPlayingText()))
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}
}
