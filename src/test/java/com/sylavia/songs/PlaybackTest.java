/*
 * Each test runs once per screen name from ScreenTest.screens(). launch opens that screen through
 * Host, runs it for 500 ms, and only then reads the activity and the AudioService. The tests then
 * drive views or menu items, or change the service directly. After each action they run the host
 * briefly so the service and the player bar can catch up before the asserts compare the two.
 * finish tears the host down after every test.
 */
package com.sylavia.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * Playback from a screen through AudioService: rows, the player bar's buttons, the seek bar, the
 * shuffle and repeat modes, auto-play, and the service's own rules at a track's end and on a
 * failing track. The screens are ScreenTest.screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The "{0}" name puts the screen name into each test's reported name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenTest.screens();
	}

	/**
	 * The screen name passed to Host.launch, and also part of the PlaylistManager preferences name
	 * set in nextAndPreviousWithoutTheServiceMoveTheRowOrToast.
	 */
	private final String screen;
	/**
	 * Null until launch runs, so finish checks it before tearing down.
	 */
	private Host host;
	private Activity activity;
	private AudioService service;

	public PlaybackTest(String screen) {
		this.screen = screen;
	}

	/**
	 * Pass null for a plain launch. The activity and service are read only after the 500 ms run.
	 */
	private void launch(Intent extras) {
		host = Host.launch(screen, extras);
		host.run(500);
		activity = host.activity();
		service = host.service(AudioService.class);
	}

	@After
	public void finish() {
		if (host != null) {
			host.finish();
		}
	}

	/**
	 * The 300 ms run lets the click reach the service and the views before the caller asserts.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run(300);
	}

	private void tapRow(int position) {
		ScreenTest.rowView(host, position).performClick();
		host.run(300);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both give false.
	 */
	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aTappedRowPlays() {
		launch(null);
		// Row 1, not row 0, so the title and current-row checks can't pass merely by defaulting to
		// the first row.
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals(ScreenTest.rows(activity).get(1), service.getCurrentItem().title);
		assertEquals(service.getCurrentItem().title, text(R.id.track_title));
		assertEquals(1, ScreenTest.currentRow(activity));
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
		assertNotNull("a notification while it plays", shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void pauseSwapsTheButtonsAndBlinksTheTime() {
		launch(null);
		tapRow(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		assertTrue(!shown(R.id.pause));
		// This extra run lets the current time blink off while paused; pressing play again must
		// bring it back to VISIBLE.
		host.run(500);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void stopInTheMenuStops() {
		launch(null);
		tapRow(0);
		activity.onOptionsItemSelected(ScreenTest.optionsMenu(activity).findItem(R.id.stop));
		host.run(300);
		assertTrue(service.isStopped());
		// Stopping resets the time to 0:00 and clears the title line.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void goToCurrentTrackOnlyToasts() {
		launch(null);
		// No row has been tapped, so there is no current track and only a toast follows.
		activity.onOptionsItemSelected(ScreenTest.optionsMenu(activity).findItem(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceWhenItHoldsTheList() {
		launch(null);
		tapRow(1);
		click(R.id.next);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		// Right after Next the new track may still be preparing, so either state passes.
		assertTrue(service.isPlaying() || service.getPlayerState() == AudioService.PlayerState.Preparing);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		// Previous from index 0 wraps to the last row; with five rows, for example, the index
		// becomes 4.
		click(R.id.prev);
		assertEquals("previous wraps round to the last row", ScreenTest.rows(activity).size() - 1,
				service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void nextAndPreviousWithoutTheServiceMoveTheRowOrToast() {
		launch(null);
		service.setPlaylist(null);
		// Both clicks happen before the host runs, with the service holding no playlist. The
		// screen then moves its own row, and the service stays stopped.
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		host.run(100);
		assertEquals(1, ScreenTest.currentRow(activity));
		activity.findViewById(R.id.prev).performClick();
		host.run(100);
		assertEquals(0, ScreenTest.currentRow(activity));
		assertTrue(service.isStopped());
		host.finish();

		// With the playlist manager still busy, the screen has no list yet.
		RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.sylavia.songs." + screen + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
		// No run follows this launch before Next is clicked, so the click meets the EXPANDING
		// status written above.
		host = Host.launch(screen);
		host.activity().findViewById(R.id.next).performClick();
		assertEquals(host.activity().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		launch(null);
		tapRow(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The seek bar's maximum is the track length in milliseconds, and the total time shows it
		// as 3:00.
		assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
		assertEquals("3:00", text(R.id.time_total));
		// Passing true for fromUser makes this count as a drag by the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		host.run(100);
		// At least 90000, not exactly, because playback goes on during the 100 ms run.
		assertTrue(service.getPosition() >= 90000);
		// Only the first four characters are compared: 90000 ms is "1:30", and a few more
		// milliseconds of playback leave that prefix unchanged.
		assertEquals("1:30", text(R.id.time_current).substring(0, 4));
	}

	@Test
	public void shuffleButtonTogglesWithItsToastAndTint() {
		launch(null);
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		// The tint before any click is kept so the second toggle can be checked to restore it.
		ColorFilter offTint = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertNotEquals(offTint, shuffle.getColorFilter());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The mode is stored as its enum name under PLAYLIST_MODE in the AudioActivity
		// preferences.
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.sylavia.songs.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(offTint, shuffle.getColorFilter());
	}

	/**
	 * Shuffled, Next plays every track once before any comes again.
	 */
	@Test
	public void shuffledNextVisitsEveryTrackOnce() {
		launch(null);
		click(R.id.indicator_shuffle);
		tapRow(0);
		// Each Next adds the current index to the set. With four rows, for example, four indices
		// are recorded, and any repeat leaves the set smaller than four.
		java.util.Set<Integer> played = new java.util.HashSet<>();
		int count = ScreenTest.rows(activity).size();
		for (int i = 0; i < count; i++) {
			played.add(service.getPlaylist().getCurrentIndex());
			click(R.id.next);
		}
		assertEquals(count, played.size());
	}

	@Test
	public void repeatButtonCyclesOffOneAll() {
		launch(null);
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// getCreatedFromResId tells which drawable resource the icon was built from.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		// The item is built by id rather than taken from the options menu, so only its id reaches
		// onOptionsItemSelected.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.sylavia.songs.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void autoPlayTrackPlaysThatRowOnceConnected() {
		// The extra names row 1, and no row is tapped, so playback can come only from the launch
		// intent.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	/**
	 * The launching intent's track plays once: stopped, it stays stopped when the screen is
	 * recreated.
	 */
	@Test
	public void autoPlayTrackIsNotPlayedAgainWhenRecreated() {
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		activity.onOptionsItemSelected(ScreenTest.optionsMenu(activity).findItem(R.id.stop));
		// Recreating keeps the launching intent with its AutoPlayTrack extra, yet the stopped
		// service must stay stopped.
		host.controller.recreate();
		host.run(500);
		assertTrue(service.isStopped());
	}

	@Test
	public void playerBarFollowsTheServiceBroadcasts() {
		launch(null);
		tapRow(0);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
		// Both broadcasts carry CATEGORY_DEFAULT. The run(0) lets the posted deliveries reach the
		// player bar.
		broadcasts.sendBroadcast(new Intent("com.sylavia.songs.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sylavia.songs.extra.NOW_PLAYING_TEXT", "Song of the hour"));
		broadcasts.sendBroadcast(new Intent("com.sylavia.songs.broadcast.POSITION_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.sylavia.songs.extra.SEEK_POSITION", 61000));
		host.run(0);
		assertEquals("Song of the hour", text(R.id.track_title));
		// 61000 ms shows as 1:01, and the seek bar progress takes the raw milliseconds.
		assertEquals("1:01", text(R.id.time_current));
		assertEquals(61000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}

	/**
	 * At a track's end: OFF plays the next and stops after the last, ONE_TRACK plays it again,
	 * ALL_TRACKS goes round from the last to the first.
	 */
	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		launch(null);
		int last = ScreenTest.rows(activity).size() - 1;
		tapRow(0);
		// One track length of running ends row 0, and with repeat OFF the service moves on to
		// index 1.
		host.run(Host.TRACK_MILLIS);
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.run(Host.TRACK_MILLIS);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Under ALL_TRACKS, the end of the last row goes round to index 0.
		tapRow(last);
		host.run(Host.TRACK_MILLIS);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		tapRow(last);
		host.run(Host.TRACK_MILLIS);
		assertTrue(service.isStopped());
		// With repeat OFF, ending the last row stops the service and leaves no current index,
		// shown as -1.
		assertEquals(-1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aFailingTrackIsReportedInTheTitleLine() {
		launch(null);
		AudioItem remote = null;
		// Scans from index 0 for the first playlist item that is not an asset.
		for (int i = 0; remote == null; i++) {
			AudioItem item = service.getPlaylist().getItem(i);
			remote = item.isAsset() ? null : item;
		}
		// Robolectric's ShadowMediaPlayer throws this IOException when that data source is set, so
		// the message must end up in the title line.
		ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("no such song"));
		tapRow(service.getPlaylist().indexOf(remote));
		assertTrue(service.isStopped());
		assertTrue(text(R.id.track_title), text(R.id.track_title).contains("no such song"));
	}
}
