package com.sylavia.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's rules behind a screen's list: a saved playlist older than a day, or one
 * that can't be read, is expanded again; a failed expansion only hides the spinner. A later screen
 * joins by its name in screens() of EachScreen. Audio629639's manager, whose screen is not in the
 * app, answers its intents as the others do.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class EachScreen {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens() {
			return Arrays.asList(new Object[][]{
					{"Audio629633"},
					{"Audio629646"},
					{"Audio629647"},
					{"Audio629645"},
					{"Audio629636"},
					{"Audio629644"},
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
