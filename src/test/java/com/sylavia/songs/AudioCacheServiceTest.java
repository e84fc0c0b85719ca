/*
 * Each test sends AudioCacheService a command intent, then acts as the system: it runs the service
 * the cache started, drains that service's worker looper and the main looper, and checks the
 * caught broadcasts, the cache's state and the files. The local HTTP server answers every path
 * with BODY under the content type in contentType and records the request's Accept header.
 * AsyncTasks run inline, so their results exist before any looper is idled. Assertions must come
 * after start and, for a download or cache job, runStartedService.
 */
package com.sylavia.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService's jobs, started by intents, against an HTTP server on 127.0.0.1. The test
 * plays the system's part: it runs each service the cache service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.sylavia.songs.AudioCache.action.";
	private static final String BROADCAST = "com.sylavia.songs.AudioCache.broadcast.";
	private static final String EXTRA = "com.sylavia.songs.extra.";
	/**
	 * The tests only compare these bytes, 21 of them, so the file needs no real audio.
	 */
	private static final byte[] BODY = "ID3 not really an mp3".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;
	/**
	 * Volatile because the server thread reads contentType and writes accept while the test thread
	 * does the opposite.
	 */
	private volatile String contentType = "audio/mpeg";
	private volatile String accept;
	private String uri;
	private ServiceController<AudioCacheService> cache;
	/**
	 * Each start passes a new startId, as the system does.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		// Any AsyncTask runs on the thread that executes it, so its work is done when execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; it is read back to build uri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// Content-Length is BODY.length, so the final progress broadcast reports 21 bytes.
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY);
			}
		});
		server.start();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		// Progress comes under a FileDownloader action rather than the AudioCache prefix, so it is
		// added apart.
		IntentFilter filter = new IntentFilter("com.sylavia.songs.FileDownloader.broadcast.PROGRESS");
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
			filter.addAction(BROADCAST + name);
		}
		// A filter matches an intent only if it holds every category the intent carries;
		// broadcasts with CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Created but not started; each test starts it through start().
		cache = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		server.stop(0);
		cache.destroy();
		// A new test has a new application: drop the manager that holds the old one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	private Intent command(String action) {
		return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri);
	}

	private void start(Intent intent) {
		// onStartCommand runs on this thread; idling the main looper then delivers the broadcasts
		// and posted work it queued.
		cache.withIntent(intent).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the service AudioCacheService started last, waits for its worker thread, then
	 * delivers the broadcasts it sent.
	 */
	@SuppressWarnings("unchecked")
	private void runStartedService() throws ClassNotFoundException {
		// Takes the oldest startService intent not yet taken; null when the cache started nothing,
		// which fails at the next line.
		Intent intent = shadowOf(app).getNextStartedService();
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// An IntentService works on its own HandlerThread; its looper, read by reflection, is
		// idled so onHandleIntent has finished before the main looper delivers its broadcasts.
		shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		worker.destroy();
	}

	private void download() throws ClassNotFoundException {
		start(command("DOWNLOAD"));
		runStartedService();
	}

	private Intent last(String action) {
		// Searches newest first, so among repeated broadcasts such as PROGRESS the last one wins;
		// null when none arrived.
		for (int i = received.size() - 1; i >= 0; --i) {
			if (received.get(i).getAction().equals(action)) {
				return received.get(i);
			}
		}
		return null;
	}

	@Test
	public void downloadLandsInTheCacheAndStartsItsAutoplay() throws Exception {
		// The cache should send this once the file is ready. The check against the app's first
		// broadcast intent proves it fired.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		start(command("DOWNLOAD").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		runStartedService();

		AudioCacheService service = cache.get();
		String path = service.getItemPath(uri);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		assertTrue(service.isCached(uri));
		assertEquals("audio/*", accept);
		assertEquals(path, last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(BODY.length, last("com.sylavia.songs.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The service left the foreground once the download ended.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlIsRefused() throws Exception {
		// An HTML answer must fail the download, leave no file and name the type in the error
		// message.
		contentType = "text/html; charset=utf-8";
		download();

		Intent error = last(BROADCAST + "ERROR");
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(uri).state);
		assertFalse(new File(cache.get().getItemPath(uri)).exists());
		assertNull(last(BROADCAST + "DOWNLOADED"));
	}

	@Test
	public void cachedTrackIsNotDownloadedAgain() throws Exception {
		download();
		// A second DOWNLOAD of a cached uri is answered at once: no service is started and the
		// state becomes READY.
		start(command("DOWNLOAD"));

		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(cache.get().getItemPath(uri), last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, cache.get().getItem(uri).state);
		assertTrue("the download notification goes", shadowOf(cache.get()).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		download();
		String path = cache.get().getItemPath(uri);
		start(command("DELETE"));

		assertEquals(path, last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.get().isCached(uri));
	}

	@Test
	public void indexIsSavedAndLoadedBack() throws Exception {
		download();
		// Saving the index is a worker job too, hence runStartedService before checking SAVED and
		// the file.
		start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"));
		runStartedService();
		assertEquals("test_cache.dat", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("test_cache.dat").exists());

		// Puts null under that name, so LOAD_CACHE must rebuild the map from the saved file rather
		// than hand back the one in memory.
		AudioCacheService.putCacheMap("test_cache.dat", null);
		start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"));
		runStartedService();
		AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
		assertNotNull(loaded);
		assertTrue(loaded.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState(uri));
		assertEquals(cache.get().getItemPath(uri), loaded.getPath(uri));
	}
}
