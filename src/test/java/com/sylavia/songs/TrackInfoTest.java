package com.sylavia.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Track info from a screen's row menu: an asset's tags and a live stream's figures on every screen,
 * and on Audio629633 a bad status page, the failures and cancelling.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {
	/**
	 * Chooses Track info in the row menu of the row with that title.
	 */
	static void chooseTrackInfo(android.app.Activity screen, String title) {
		RoboMenuItem item = new RoboMenuItem(ScreenTest.rows(screen).indexOf(title));
		item.setGroupId(6);
		screen.onContextItemSelected(item);
	}

	static Dialog shownInfo(Host host) {
		host.run(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("the info dialog is shown", dialog.findViewById(R.id.title_text));
		return dialog;
	}

	/**
	 * Holds AsyncTask's serial queue until the latch is counted down.
	 */
	static CountDownLatch holdAsyncTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/**
	 * The text of a section, or null when the section is hidden.
	 */
	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * An asset's tags and a live stream's figures, on each screen of ScreenTest.screens().
	 */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class EachScreen {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens() {
			return ScreenTest.screens();
		}

		private final String name;
		private Host host;
		private android.app.Activity screen;

		public EachScreen(String name) {
			this.name = name;
		}

		@After
		public void finish() {
			host.finish();
		}

		private void launch() {
			host = Host.launch(name);
			host.run(500);
			screen = host.activity();
		}

		@Test
		public void anAssetShowsItsTagsAndDescription() throws Exception {
			// The retriever knows a descriptor by its offset, which is the asset's place in the apk.
			DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
			launch();
			String[] asset = ScreenTest.track(name, "asset");
			String dusk;
			try (AssetFileDescriptor fd = screen.getAssets().openFd(ScreenTest.assetPath(host, asset[0]))) {
				dusk = "fd@" + fd.getStartOffset();
			}
			ShadowMediaMetadataRetriever.addMetadata(dusk, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dusk (tagged)");
			ShadowMediaMetadataRetriever.addMetadata(dusk, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
			ShadowMediaMetadataRetriever.addMetadata(dusk, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
			ShadowMediaMetadataRetriever.addMetadata(dusk, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
			// The item's title and description with the tags, unless the screen shows otherwise.
			String title = asset[1];
			String description = asset[2];
			String[] tags = {"The Tones", "Evenings", "2024"};
			String details = null;
			if ("Audio629646".equals(name)) {
				// The tag title, and no description: the tag task reads none.
				title = "Dusk (tagged)";
				description = null;
			}
			if ("Audio629645".equals(name)) {
				// The tags as one text, a line each, in the stream section.
				details = String.join(System.getProperty("line.separator"), "Dusk (tagged)", "The Tones", "Evenings", "2024");
				tags = new String[3];
			}
			if ("Audio629641".equals(name)) {
				// The tag title, no year, and no description: the tag task reads none.
				title = "Dusk (tagged)";
				tags[2] = null;
				description = null;
			}
			if ("Audio629642".equals(name)) {
				// The tag title, with the item's description.
				title = "Dusk (tagged)";
			}
			if ("Audio629643".equals(name)) {
				// The tag title, with the item's description.
				title = "Dusk (tagged)";
			}
			if ("Audio629644".equals(name)) {
				// The tag title, when the asset has one.
				title = "Dusk (tagged)";
			}
			chooseTrackInfo(screen, asset[1]);
			Dialog dialog = shownInfo(host);
			assertEquals(title, text(dialog, R.id.title_text));
			assertEquals(tags[0], text(dialog, R.id.artist_text));
			assertEquals(tags[1], text(dialog, R.id.album_text));
			assertEquals(tags[2], text(dialog, R.id.year_text));
			assertEquals(details, text(dialog, R.id.shoutcast_text));
			assertEquals(description, text(dialog, R.id.description_text));
		}

		/**
		 * Recreated while an asset's info loads and before its playlist is back, the screen gets the
		 * info again and closes its progress dialog once the task ends.
		 */
		@Test
		public void aRecreatedScreenFinishesTheInfoItWasGetting() {
			launch();
			// Holds AsyncTask's serial queue, so the task is still running when recreated.
			CountDownLatch hold = holdAsyncTasks();
			try {
				chooseTrackInfo(screen, ScreenTest.track(name, "asset")[1]);
				host.controller.recreate();
			}
			finally {
				hold.countDown();
			}
			Dialog progress = ShadowDialog.getLatestDialog();
			host.run(100);
			assertFalse(progress.isShowing());
		}

		@Test
		public void aLiveStreamShowsItsFigures() {
			launch();
			String[] stream = ScreenTest.track(name, "stream");
			chooseTrackInfo(screen, stream[1]);
			Dialog dialog = shownInfo(host);
			String nl = System.getProperty("line.separator");
			assertEquals(stream[1] + nl + nl + "Evening Jazz", text(dialog, R.id.title_text));
			assertEquals(screen.getString(R.string.metadata_status_online) + nl
					+ screen.getString(R.string.metadata_current_listeners, 12, 9) + nl
					+ screen.getString(R.string.metadata_peak_listeners, 40) + nl
					+ screen.getString(R.string.metadata_max_listeners, 100) + nl
					+ screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
			assertNull(text(dialog, R.id.artist_text));
			assertEquals(stream[2], text(dialog, R.id.description_text));
		}
	}

	/**
	 * Audio629633's own rules: a bad status page, the failures and cancelling.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class OfAudio629633 {
		private Host host;
		private Audio629633 screen;

		@After
		public void finish() {
			host.finish();
		}

		private void launch() {
			host = Host.launch("Audio629633");
			host.run(500);
			screen = (Audio629633) host.activity();
		}

		private void chooseTrackInfo(String title) {
			TrackInfoTest.chooseTrackInfo(screen, title);
		}

		private Dialog shownInfo() {
			return TrackInfoTest.shownInfo(host);
		}

		/**
		 * A stream whose status page is missing (HTTP 404) or not the figures is kept in lastBadHtml
		 * and shown with its title only, then not fetched again; a stream that gives no answer is
		 * not kept.
		 */
		@Test
		public void aBadStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
			launch();
			chooseTrackInfo("Night Radio");
			Dialog dialog = shownInfo();
			assertEquals("Night Radio", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			assertEquals("http://localhost:8629/radio/night", screen.lastBadHtml);
			chooseTrackInfo("Night Radio");
			assertNull("no fetch", screen.trackInfoTask);
			assertEquals("Night Radio", text(shownInfo(), R.id.title_text));

			String morning = "http://localhost:8629/radio/morning";
			screen.gettingTrackItem = new AudioItem(morning, "Morning Radio", "", AudioItem.Source.STREAM);
			screen.showDialog(3);
			assertEquals("Morning Radio", text(shownInfo(), R.id.title_text));
			assertEquals(morning, screen.lastBadHtml);

			int closedPort;
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			screen.gettingTrackItem = new AudioItem("http://localhost:" + closedPort, "Silent Radio", "",
					AudioItem.Source.STREAM);
			screen.showDialog(3);
			assertEquals("Silent Radio", text(shownInfo(), R.id.title_text));
			assertEquals(morning, screen.lastBadHtml);
		}

		/**
		 * With no track to get info for, the toast; an asset that can't be opened shows the dialog
		 * without tags.
		 */
		@Test
		public void failuresShowTheToastOrTheDialogWithoutTags() {
			launch();
			screen.showDialog(3);
			Dialog progress = ShadowDialog.getLatestDialog();
			host.run(100);
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertFalse(progress.isShowing());

			screen.gettingTrackItem = new AudioItem("lost.ogg", "Lost", "Not in the app.", AudioItem.Source.ASSET);
			screen.showDialog(3);
			Dialog dialog = shownInfo();
			assertEquals("Lost", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.artist_text));
			assertEquals("Not in the app.", text(dialog, R.id.description_text));
		}

		@Test
		public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
			launch();
			// Holds AsyncTask's serial queue, so the task is still waiting when cancelled.
			CountDownLatch hold = holdAsyncTasks();
			chooseTrackInfo("Nightfall");
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(screen.trackInfoTask);
			hold.countDown();
			host.run(100);
			assertFalse(screen.showingTrackInfo);
			assertNull("no info dialog", ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
		}
	}

	/**
	 * Audio629637's own rule: with no track to get info for, the progress dialog closes without a
	 * toast.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class OfAudio629637 {
		private Host host;

		@After
		public void finish() {
			host.finish();
		}

		@Test
		public void withNoTrackTheProgressDialogClosesWithoutAToast() {
			host = Host.launch("Audio629637");
			host.run(500);
			host.activity().showDialog(3);
			Dialog progress = ShadowDialog.getLatestDialog();
			host.run(100);
			assertFalse(progress.isShowing());
			assertNull(ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Audio629640's own rule: with no track, or an asset that can't be opened, it toasts that the
	 * item could not be had and shows no info dialog.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class OfAudio629640 {
		private Host host;

		@After
		public void finish() {
			host.finish();
		}

		@Test
		public void failuresToastThatTheItemCouldNotBeHad() {
			host = Host.launch("Audio629640");
			host.run(500);
			Audio629640 screen = (Audio629640) host.activity();
			AudioItem[] items = {null, new AudioItem("lost.ogg", "Lost", "Not in the app.", AudioItem.Source.ASSET)};
			for (int i = 0; i < items.length; i++) {
				screen.pendingTrackInfo = items[i];
				screen.showDialog(3);
				Dialog progress = ShadowDialog.getLatestDialog();
				host.run(100);
				assertEquals(i + 1, ShadowToast.shownToastCount());
				assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
				assertFalse(progress.isShowing());
				assertNull("no info dialog", ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
			}
		}
	}

	/**
	 * Audio629641's own rule: its track info takes the title from the tags, so a track without tags
	 * shows none.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class OfAudio629641 {
		private Host host;

		@After
		public void finish() {
			host.finish();
		}

		@Test
		public void aTrackWithoutTagsShowsNoTitle() {
			host = Host.launch("Audio629641");
			host.run(500);
			chooseTrackInfo(host.activity(), ScreenTest.track("Audio629641", "remote")[1]);
			assertEquals(host.activity().getString(R.string.track_has_no_title), text(shownInfo(host), R.id.title_text));
		}
	}

	/**
	 * Audio629642's own rule: a track whose tags can't be read shows no dialog.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class OfAudio629642 {
		private Host host;

		@After
		public void finish() {
			host.finish();
		}

		@Test
		public void aTrackWithoutTagsShowsNoDialog() {
			host = Host.launch("Audio629642");
			host.run(500);
			chooseTrackInfo(host.activity(), ScreenTest.track("Audio629642", "remote")[1]);
			Dialog progress = ShadowDialog.getLatestDialog();
			host.run(100);
			assertFalse(progress.isShowing());
			assertNull("no info dialog", ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
		}
	}
}
