/*
 * Drives each screen's row menu through choose(), which long-presses a row and clicks the matching
 * entry of the list dialog. The tests then check the default sounds through RingtoneManager, the
 * MediaStore row and bytes behind them, and the local broadcasts from SetRingtoneService. Those
 * broadcasts are collected in order by receiver. launch() starts the screen, optionally grants
 * storage, and only then registers receiver, and finish() unregisters it before closing the host.
 * The permission tests switch the write-settings app op and the storage grant between rounds and
 * answer the requests the screen makes.
 */
package com.sylavia.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a row as the ringtone, notification or alarm sound through SetRingtoneService, with the
 * write-settings and storage permissions asked for first, and sharing from the options menu and
 * from a row's menu. The screens are ScreenTest.screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundAndShareTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return ScreenTest.screens();
	}

	/**
	 * Granted through the shadow application in launch(true), and expected as the sole permission
	 * requested in the storage test.
	 */
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private final String screen;
	private Host host;
	private Activity activity;
	/**
	 * Holds action names in arrival order with the service prefix removed, so the entries read
	 * "RINGTONE_SET" or "ERROR".
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().replace("com.sylavia.songs.SetRingtoneService.", ""));
		}
	};

	/**
	 * The screen's first asset, remote song and live stream: file, title, description.
	 */
	private final String[] asset;
	private final String[] remote;
	private final String[] stream;

	public SoundAndShareTest(String screen) {
		this.screen = screen;
		// Resolved once per parameter run; ScreenTest.track throws when the screen lists no track
		// of a type, so every screen must have an asset, a remote and a stream.
		asset = ScreenTest.track(screen, "asset");
		remote = ScreenTest.track(screen, "remote");
		stream = ScreenTest.track(screen, "stream");
	}

	private void launch(boolean storageGranted) {
		host = Host.launch(screen);
		host.run(500);
		activity = host.activity();
		if (storageGranted) {
			// Granted after launch but before any row is chosen, so the first request already sees
			// it.
			shadowOf(host.application).grantPermissions(STORAGE);
		}
		IntentFilter filter = new IntentFilter("com.sylavia.songs.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.sylavia.songs.SetRingtoneService.ERROR");
		// A filter matches only when it lists every category the intent carries, so adding DEFAULT
		// lets intents that carry that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
	}

	@After
	public void finish() {
		if (host != null) {
			// activity is set in launch together with host, so the same null check covers both.
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
			host.finish();
		}
	}

	/**
	 * Long-presses the row of that title and picks the entry of its menu.
	 */
	private void choose(String title, int entry) {
		// An unknown title gives -1, and rowView then fails to find a holder.
		int position = ScreenTest.rows(activity).indexOf(title);
		ScreenTest.rowView(host, position).performLongClick();
		// Unlike ScreenTest's context-menu builder, the long press here shows an AlertDialog list;
		// the entry is matched by its text, and the 300 ms run gives the service time to act.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (entries.getAdapter().getItem(i).toString().equals(activity.getString(entry))) {
				shadowOf(entries).performItemClick(i);
			}
		}
		host.run(300);
	}

	private Uri defaultSound(int type) {
		// A null result is how these tests tell that no sound of that type has been set.
		return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
	}

	private void setCanWriteSettings(boolean allowed) {
		// Setting the WRITE_SETTINGS app op for this uid and package to allowed or errored is how
		// the tests give or take away write-settings access.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static byte[] bytes(InputStream in) throws IOException {
		// The try-with-resources closes the stream it is handed, so callers pass freshly opened
		// streams.
		try (InputStream input = in) {
			return input.readAllBytes();
		}
	}

	@Test
	public void eachSoundTypeBecomesTheDefault() throws IOException {
		launch(true);
		// Each case holds the title, the menu entry, the RingtoneManager type, the MediaStore flag
		// column and the expected folder; the asset serves two cases and the remote track one.
		Object[][] cases = {
				{asset[1], R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE,
						MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones"},
				{remote[1], R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
						MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications"},
				{asset[1], R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
						MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms"}};
		for (Object[] c : cases) {
			choose((String) c[0], (Integer) c[1]);
			Uri sound = defaultSound((Integer) c[2]);
			assertNotNull(c[0] + " is the default " + c[3], sound);
			try (Cursor row = activity.getContentResolver().query(sound, null, null, null, null)) {
				row.moveToFirst();
				assertEquals(c[0], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				assertEquals(1, row.getInt(row.getColumnIndexOrThrow((String) c[3])));
				// The trailing slash is trimmed, so "Ringtones/" compares equal to "Ringtones".
				assertEquals(c[4], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
						.replaceAll("/$", ""));
			}
			InputStream source = asset[1].equals(c[0])
					? activity.getAssets().open(ScreenTest.assetPath(host, asset[0]))
					: getClass().getResourceAsStream(remote[0].replace("http://localhost:8629/", "/www/"));
			assertArrayEquals(bytes(source), bytes(activity.getContentResolver().openInputStream(sound)));
		}
		// One RINGTONE_SET per case and no ERROR.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	/**
	 * Without the grant a confirm dialog opens the system screen; on return the request is replayed
	 * when the grant is held, dropped when not.
	 */
	@Test
	public void writeSettingsIsAskedForFirst() {
		launch(true);
		// Storage is granted but write-settings is refused, so only the confirm-dialog path runs.
		setCanWriteSettings(false);
		ShadowActivity screenShadow = shadowOf(activity);
		// The first round leaves the grant refused and the second gives it, each time replaying
		// the same request.
		for (boolean granted : new boolean[]{false, true}) {
			choose(asset[1], R.string.audio_context_menu_notification_sound);
			android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.write_settings_permission_request),
					((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Running the looper records the posted startActivityForResult so the shadow can
			// return it.
			host.run(0);
			ShadowActivity.IntentForResult asked = screenShadow.getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
			assertEquals("package:com.sylavia.songs", asked.intent.getDataString());
			// This request code differs from the storage codes 1 to 3, which are taken from the
			// menu groups.
			assertEquals(50, asked.requestCode);
			assertEquals("nothing set while the system screen is open", 0, broadcasts.size());
			setCanWriteSettings(granted);
			// The result is RESULT_CANCELED on purpose: the outcome must follow the grant held on
			// return, not the result code.
			screenShadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
			host.run(300);
			assertEquals(granted, defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);
		}
		// The only broadcast comes from the granted round.
		assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
	}

	/**
	 * The storage permission is asked for with the menu's group (1, 2, 3) as its request code.
	 */
	@Test
	public void storagePermissionIsAskedWithTheSoundTypeAsCode() {
		// Storage is left ungranted, so choosing the alarm entry requests it.
		launch(false);
		for (boolean granted : new boolean[]{false, true}) {
			choose(asset[1], R.string.audio_context_menu_alarm_sound);
			ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
			assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
			assertEquals(3, asked.requestCode);
			// Host answers the pending permission request; the refused round must set nothing,
			// while the granted round sets the alarm.
			host.answerPermissionRequest(granted);
			assertEquals(granted, defaultSound(RingtoneManager.TYPE_ALARM) != null);
		}
		assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
	}

	@Test
	public void aLiveStreamIsRefused() {
		launch(true);
		choose(stream[1], R.string.audio_context_menu_notification_sound);
		// The toast names the sound type being set, which here is the notification sound.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(0, broadcasts.size());
	}

	/**
	 * With nothing playing the options menu shares the current row; a row's menu shares that row,
	 * a remote one with its address.
	 */
	@Test
	public void sharesSendTheirText() {
		launch(true);
		MenuItem share = ScreenTest.optionsMenu(activity).findItem(R.id.share);
		// Calling onOptionsItemSelected directly skips the menu UI; the shadow records the intent
		// that the screen starts.
		activity.onOptionsItemSelected(share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("no current row: the screen's title", activity.getString(R.string.listening_to, activity.getTitle()),
				sent.getStringExtra(Intent.EXTRA_TEXT));
		// One click makes row 0 current, so the next share names that row instead of the screen
		// title.
		activity.findViewById(R.id.next).performClick();
		host.run(100);
		activity.onOptionsItemSelected(share);
		assertEquals(activity.getString(R.string.listening_to, ScreenTest.rows(activity).get(0)),
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		choose(remote[1], R.string.audio_context_menu_share);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// A remote row's text is its title, a space, and its address.
		assertEquals(activity.getString(R.string.listening_to, remote[1] + " " + remote[0]),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
