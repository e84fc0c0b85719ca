package com.sylavia.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's rules behind a screen's list: an expanded playlist is kept in its file
 * and refreshed, a saved playlist older than a day, or one that can't be read, is expanded again; a
 * failed expansion only hides the spinner; a deferred play loads its playlist first. A later screen
 * whose data has a remote playlist joins by its name in screens() of EachScreen, one without in
 * FromItsArrays. Audio629639's manager, whose screen is not in the app, answers its intents as the
 * others do.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class EachScreen {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens() {
			return Arrays.asList(new Object[][]{
					{"Audio629633"},
					{"Audio629636"},
					{"Audio629637"},
					{"Audio629640"},
					{"Audio629641"},
					{"Audio629642"},
					{"Audio629643"},
					{"Audio629644"},
					{"Audio629645"},
					{"Audio629646"},
					{"Audio629647"},
			});
		}

		private final String screen;
		private Host host;

		/**
		 * The title of the screen's remote song, one of the saved playlist's tracks.
		 */
		private final String remote;

		public EachScreen(String screen) {
			this.screen = screen;
			remote = ScreenTest.track(screen, "remote")[1];
		}

		@After
		public void finish() {
			Host.songServerDown = false;
			if (host != null) {
				host.finish();
			}
		}

		/**
		 * Saves the playlist on a first start, then changes the saved file before the next.
		 */
		private File savedThenChanged(String from, String to) throws Exception {
			host = Host.launch(screen);
			host.run(500);
			File saved = host.activity().getFileStreamPath(screen + "_playlist.json");
			host.finish();
			String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			Files.write(saved.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
			return saved;
		}

		/**
		 * The first start finds no saved playlist and expands it; the next start loads the saved file.
		 */
		@Test
		public void keepsTheExpandedPlaylistInItsFile() throws Exception {
			host = Host.launch(screen);
			host.run(500);
			List<String> expanded = ScreenTest.rows(host.activity());
			assertTrue("the remote playlist was expanded into more rows", expanded.size() > ScreenTest.array(screen, "_track_titles").length - 1);
			File saved = host.activity().getFileStreamPath(screen + "_playlist.json");
			assertTrue(saved.isFile());
			host.finish();

			String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			Files.write(saved.toPath(), json.replace(expanded.get(0), "Read from the file").getBytes(StandardCharsets.UTF_8));
			host = Host.launch(screen);
			host.run(500);
			assertEquals("Read from the file", ScreenTest.rows(host.activity()).get(0));
			assertEquals(expanded.size(), ScreenTest.rows(host.activity()).size());
		}

		@Test
		public void refreshShowsTheSpinnerUntilExpanded() {
			host = Host.launch(screen);
			host.run(500);
			Activity activity = host.activity();
			MenuItem refresh = ScreenTest.optionsMenu(activity).findItem(R.id.refresh);
			assertNotNull(refresh);
			activity.onOptionsItemSelected(refresh);
			assertTrue("spinner while expanding", refresh.isActionViewExpanded());
			host.run(500);
			assertFalse("spinner gone once expanded", refresh.isActionViewExpanded());
		}

		/**
		 * Sends a PLAY of track 1 for that playlist with the intent that loads it from its file, and
		 * lets the service wait for it.
		 */
		private void playTrackOneOnceLoaded(Activity activity, String playlistId) {
			Intent load = new Intent("com.sylavia.songs." + screen + ".PlaylistManager.action.LOAD")
					.setClassName(activity, "com.sylavia.songs." + screen + "_PlaylistManager")
					.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", screen + "_playlist.json")
					.putExtra("com.sylavia.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			activity.startService(new Intent("com.sylavia.songs.audio.action.PLAY", null, activity, AudioService.class)
					.putExtra("com.sylavia.songs.extra.TRACK_INDEX", 1)
					.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", playlistId)
					.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7, load, 0)));
			host.run(300);
		}

		/**
		 * A PLAY for a playlist the service does not hold (as the cache's autoplay intent sends it)
		 * waits until its load intent has loaded that playlist, then plays the track.
		 */
		@Test
		public void aDeferredPlayLoadsItsPlaylistFirst() {
			host = Host.launch(screen);
			host.run(500);
			Activity activity = host.activity();
			AudioService service = host.service(AudioService.class);
			String playlistId = service.getPlaylist().id;
			service.setPlaylist(null);
			playTrackOneOnceLoaded(activity, playlistId);
			assertEquals(playlistId, service.getPlaylist().id);
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			assertTrue(service.isPlaying());
		}

		/**
		 * A shuffled playlist saved when the screen stops comes back from its file, for a deferred
		 * play, still shuffled and in the same play order.
		 */
		@Test
		public void aDeferredPlayKeepsTheSavedShuffle() {
			host = Host.launch(screen);
			host.run(500);
			Activity activity = host.activity();
			activity.findViewById(R.id.indicator_shuffle).performClick();
			host.controller.pause().stop();
			host.run(300);
			AudioService service = host.service(AudioService.class);
			Playlist saved = service.getPlaylist();
			service.setPlaylist(null);
			playTrackOneOnceLoaded(activity, saved.id);
			Playlist loaded = service.getPlaylist();
			assertNotEquals(saved, loaded);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
			saved.setCurrentIndex(1);
			for (int i = 0; i < saved.size(); i++) {
				saved.advance(Playlist.AdvanceReason.MANUAL);
				loaded.advance(Playlist.AdvanceReason.MANUAL);
				assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
			}
		}

		/**
		 * A PLAY with no track for a playlist that the screen is expanding meanwhile takes the
		 * expanded playlist and starts at the service's start index.
		 */
		@Test
		public void aDeferredPlayTakesTheExpandedPlaylist() {
			host = Host.launch(screen);
			host.run(500);
			Activity activity = host.activity();
			AudioService service = host.service(AudioService.class);
			String playlistId = service.getPlaylist().id;
			service.setPlaylist(null);
			activity.startService(new Intent("com.sylavia.songs.audio.action.PLAY", null, activity, AudioService.class)
					.putExtra("com.sylavia.songs.extra.PLAYLIST_ID", playlistId)
					.putExtra("com.sylavia.songs.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getBroadcast(activity, 7, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE)));
			activity.onOptionsItemSelected(ScreenTest.optionsMenu(activity).findItem(R.id.refresh));
			host.run(500);
			List<String> taken = new ArrayList<>();
			for (int i = 0; i < service.getPlaylist().size(); i++) {
				taken.add(service.getPlaylist().getItem(i).title);
			}
			assertEquals(ScreenTest.rows(activity), taken);
			assertEquals(service.startIndex, service.getPlaylist().getCurrentIndex());
			assertTrue(service.isPlaying());
		}

		@Test
		public void aPlaylistSavedOverADayAgoIsExpandedAgain() throws Exception {
			File saved = savedThenChanged(remote, "Changed in the file");
			assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
			host = Host.launch(screen);
			host.run(500);
			List<String> rows = ScreenTest.rows(host.activity());
			assertTrue(rows.contains(remote));
			assertFalse(rows.contains("Changed in the file"));
		}

		@Test
		public void anUnreadableSavedPlaylistIsExpandedAgain() throws Exception {
			File saved = savedThenChanged("\"tracks\"", "\"broken");
			host = Host.launch(screen);
			host.run(500);
			assertTrue(ScreenTest.rows(host.activity()).contains(remote));
			assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("\"tracks\""));
		}

		@Test
		public void aFailedExpansionHidesTheSpinnerAndKeepsTheList() {
			host = Host.launch(screen);
			host.run(500);
			List<String> before = ScreenTest.rows(host.activity());
			MenuItem refresh = ScreenTest.optionsMenu(host.activity()).findItem(R.id.refresh);
			Host.songServerDown = true;
			host.activity().onOptionsItemSelected(refresh);
			host.run(500);
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(before, ScreenTest.rows(host.activity()));
		}
	}

	/**
	 * A screen whose data has no remote playlist builds its list straight from its arrays, with
	 * no Refresh item. A later such screen joins by its name in screens().
	 */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class FromItsArrays {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens() {
			return Arrays.asList(new Object[][]{
					{"Audio629634"},
			});
		}

		private final String screen;
		private Host host;

		public FromItsArrays(String screen) {
			this.screen = screen;
		}

		@After
		public void finish() {
			host.finish();
		}

		@Test
		public void theListIsItsArraysWithNoRefreshItem() {
			host = Host.launch(screen);
			host.run(500);
			assertEquals(Arrays.asList(ScreenTest.array(screen, "_track_titles")), ScreenTest.rows(host.activity()));
			assertNull(ScreenTest.optionsMenu(host.activity()).findItem(R.id.refresh));
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class OfAudio629639 {
		private Host host;

		@After
		public void finish() {
			host.finish();
		}

		@Test
		public void audio629639sManagerSavesAndLoads() {
			host = Host.launch("Audio629633");
			host.run(500);
			Playlist playlist = host.service(AudioService.class).getPlaylist();
			final List<String> heard = new java.util.ArrayList<>();
			android.content.IntentFilter filter = new android.content.IntentFilter();
			for (String broadcast : new String[]{"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"}) {
				filter.addAction("com.sylavia.songs.Audio629639.PlaylistManager.broadcast." + broadcast);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(host.activity()).registerReceiver(new android.content.BroadcastReceiver() {
				@Override
				public void onReceive(android.content.Context context, Intent intent) {
					heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				}
			}, filter);
			String prefix = "com.sylavia.songs.Audio629639.PlaylistManager.action.";
			Intent load = new Intent(prefix + "LOAD", null, host.activity(), Audio629639_PlaylistManager.class)
					.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629639_playlist.json");
			host.activity().startService(load);
			host.run(0);
			Audio629639_PlaylistManager.setCurrentPlaylist(playlist);
			host.activity().startService(new Intent(prefix + "SAVE", null, host.activity(), Audio629639_PlaylistManager.class)
					.putExtra("com.sylavia.songs.PlaylistManager.extra.FILENAME", "Audio629639_playlist.json"));
			host.run(0);
			Audio629639_PlaylistManager.setCurrentPlaylist(null);
			host.activity().startService(load);
			host.run(0);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
			Playlist loaded = Audio629639_PlaylistManager.getCurrentPlaylist();
			assertNotEquals(playlist, loaded);
			assertTrue(loaded.isSameAs(playlist));
			assertTrue(loaded.hasSameTracks(playlist));
		}
	}
}
