/*
 * Launches each named screen through Host, lets it run, and checks four things: its action-bar
 * title, its rows as listed in its string arrays, the options-menu checks taken from saved
 * preferences, and the row menu's groups. It also checks that recreating it keeps the scroll
 * position and the current track. Every test stores the launched Host in host so that finish() can
 * close it afterwards. The static helpers are shared with the other screen tests. They read rows
 * from the adapter, resolve resources by building names from the screen name, and reach the bound
 * AudioService for the playlist.
 */
package com.sylavia.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs every screen offers on its own: it opens with its title and rows, offers its options
 * menu and survives being recreated. The screens are in screens(), which the other tests share;
 * the cases that need an expandable playlist are in PlaylistManagerTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The "{0}" name labels each run with its screen string; SoundAndShareTest and TrackInfoTest
	 * return this same list.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][]{
				{"Audio629633"},
				{"Audio629634"},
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

	/**
	 * Serves both as the argument to Host.launch and as the prefix of resource names such as
	 * screen + "_track_titles".
	 */
	private final String screen;
	/**
	 * Stays null when a test fails before launching, which is why finish() checks it.
	 */
	private Host host;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@After
	public void finish() {
		if (host != null) {
			host.finish();
		}
	}

	/**
	 * The titles of all rows, shown or scrolled away.
	 */
	static List<String> rows(Activity activity) {
		// Reads the adapter rather than the attached child views, so rows scrolled out of sight
		// are included; a missing adapter stops the loop at once and yields an empty list.
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			rows.add(adapter.getItem(i).title);
		}
		return rows;
	}

	/**
	 * The view of that row, scrolled into sight.
	 */
	static View rowView(Host host, int position) {
		RecyclerView recycler = host.activity().findViewById(R.id.recycler);
		// scrollToPosition only requests the scroll, and running the host for 50 ms lets the
		// layout pass attach the holder; without it findViewHolderForAdapterPosition can return
		// null and the .itemView access throws.
		recycler.scrollToPosition(position);
		host.run(50);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Returns an index among the attached children, not an adapter position: if adapter row 5 is
	 * the first one shown and the bold row is the second child, the result is 1. It returns -1
	 * when no attached row has a bold title.
	 */
	static int currentRow(Activity activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			TextView title = recycler.getChildAt(i).findViewById(android.R.id.text1);
			if (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0) {
				return i;
			}
		}
		return -1;
	}

	private String[] array(String suffix) {
		return array(screen, suffix);
	}

	static String[] array(String screen, String suffix) {
		Context context = RuntimeEnvironment.getApplication();
		// getIdentifier returns 0 for an unknown name, and getStringArray(0) then throws
		// Resources.NotFoundException, so every screen must define the arrays it is asked for.
		return context.getResources().getStringArray(
				context.getResources().getIdentifier(screen + suffix, "array", context.getPackageName()));
	}

	/**
	 * The first track of that type in a screen's arrays: its file, title and description.
	 */
	static String[] track(String screen, String type) {
		// The four arrays are parallel by index. With types {"stream", "asset", "asset"}, "asset"
		// gives i = 1 and element 1 of the files, titles and descriptions arrays; an absent type
		// gives -1, and the array access throws.
		int i = Arrays.asList(array(screen, "_track_types")).indexOf(type);
		return new String[]{array(screen, "_track_files")[i], array(screen, "_track_titles")[i],
				array(screen, "_track_descriptions")[i]};
	}

	/**
	 * Where an asset track of the screen's playlist is among the app's assets: in the playlist's
	 * folder, when it has one.
	 */
	static String assetPath(Host host, String file) {
		// Needs the service to be bound already; a folder "songs" and a file "a.ogg" give
		// "songs/a.ogg", while a null or empty folder gives "a.ogg".
		String folder = host.service(AudioService.class).getPlaylist().folder;
		return folder == null || folder.isEmpty() ? file : folder + "/" + file;
	}

	static Menu optionsMenu(Activity activity) {
		// Invalidating and then idling the main looper makes the activity rebuild its menu before
		// the shadow reads it.
		activity.invalidateOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull("the options menu was not created", menu);
		return menu;
	}

	@Test
	public void opensWithItsTitleAndTracks() {
		host = Host.launch(screen);
		host.run(500);
		Activity activity = host.activity();
		// The expected title comes from the string resource named screen + "_activity_title".
		int label = RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
		assertEquals(activity.getString(label), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		List<String> rows = rows(activity);
		String[] titles = array("_track_titles");
		String[] types = array("_track_types");
		for (int i = 0; i < titles.length; i++) {
			// Entries of type "playlist" are not required to appear as rows here.
			if (!"playlist".equals(types[i])) {
				assertTrue(titles[i] + " is a row", rows.contains(titles[i]));
			}
		}
		assertEquals("no track is playing", activity.getString(R.string.no_track),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void optionsMenuChecksTheSavedModes() {
		// Written and committed before launch, so the screen finds SHUFFLE and ALL_TRACKS when it
		// first reads its modes.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.sylavia.songs.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
		host = Host.launch(screen);
		host.run(500);
		Menu menu = optionsMenu(host.activity());
		for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop}) {
			assertNotNull(menu.findItem(id));
		}
		// Called explicitly so that the checked states are applied to this menu instance before
		// they are read.
		host.activity().onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void aLongPressOpensTheRowMenu() {
		host = Host.launch(screen);
		host.run(500);
		Activity activity = host.activity();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// createContextMenu fills the builder as a long press on the second attached row would,
		// without showing any dialog.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.getChildAt(1).createContextMenu(menu);
		assertEquals(rows(activity).get(1), menu.getHeaderTitle().toString());
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			assertEquals("the row is the item id", 1, menu.getItem(i).getItemId());
			groups.add(menu.getItem(i).getGroupId());
		}
		// These groups are what onContextItemSelected dispatches on; TrackInfoTest picks Track
		// info with group 6, and SoundAndShareTest sees group 3 as the alarm request code.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups);
	}

	@Test
	public void recreatingKeepsTheListPositionAndCurrentTrack() {
		host = Host.launch(screen);
		host.run(500);
		View next = host.activity().findViewById(R.id.next);
		// Starting with no current track, one click selects index 0 (SoundAndShareTest relies on
		// this) and a second click selects index 1, as asserted below.
		next.performClick();
		next.performClick();
		RecyclerView recycler = host.activity().findViewById(R.id.recycler);
		// Scrolling to the last row makes the first fully shown position greater than 0 only when
		// there are more rows than fit on screen.
		recycler.scrollToPosition(rows(host.activity()).size() - 1);
		host.run(100);
		int firstShown = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue("the list is scrolled", firstShown > 0);
		assertEquals(1, ScreenTest.playlistIndex(host));
		host.controller.recreate();
		host.run(500);
		// The recycler is looked up again because recreate replaces the activity and its views.
		recycler = host.activity().findViewById(R.id.recycler);
		assertEquals(firstShown, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		assertEquals(1, ScreenTest.playlistIndex(host));
	}

	/**
	 * The current track of the screen's playlist, which the service shares once it is bound.
	 */
	static int playlistIndex(Host host) {
		// Valid only after the screen has bound the service.
		return host.service(AudioService.class).getPlaylist().getCurrentIndex();
	}
}
