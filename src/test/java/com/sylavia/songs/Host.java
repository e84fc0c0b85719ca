package com.sylavia.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android system's part under Robolectric: launches a screen as the launcher does, runs
 * the services it starts and binds, and serves the song server's files (src/test/resources/www) on
 * localhost:8629, where the playlists' remote tracks point.
 */
final class Host {
	static final int SONG_SERVER_PORT = 8629;
	/**
	 * What the host's MediaPlayer says of every data source: its length and how long it takes to
	 * prepare, in milliseconds.
	 */
	static final int TRACK_MILLIS = 180000;
	static final int PREPARE_MILLIS = 100;

	private static HttpServer songServer;
	/**
	 * While true the song server answers every request with 503, as a server that is down.
	 */
	static volatile boolean songServerDown;

	final Application application;
	final ActivityController<? extends Activity> controller;
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	private Host(ActivityController<? extends Activity> controller) {
		this.application = RuntimeEnvironment.getApplication();
		this.controller = controller;
	}

	/**
	 * Starts the screen of that name the way the launcher does: the manifest must offer it as a
	 * launcher entry.
	 */
	static Host launch(String screen) {
		return launch(screen, null);
	}

	/**
	 * The AsyncTasks handed to the default executor and not done yet: counted when handed over,
	 * since the pool's own counts miss a task that a new thread has not started.
	 */
	private static final AtomicInteger pendingTasks = new AtomicInteger();

	static Host launch(String screen, Intent extras) {
		startSongServer();
		AsyncTask.setDefaultExecutor(command -> {
			pendingTasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					command.run();
				}
				finally {
					pendingTasks.decrementAndGet();
				}
			});
		});
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, PREPARE_MILLIS));
		// A device's shared storage is mounted; Robolectric's starts out removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(application.getPackageName());
		Intent intent = null;
		for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (info.activityInfo.name.equals(application.getPackageName() + "." + screen)) {
				intent = new Intent(launcher).setClassName(application, info.activityInfo.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		if (intent == null) {
			throw new IllegalStateException(screen + " is no launcher entry of the manifest");
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		Class<? extends Activity> screenClass;
		try {
			screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Host host = new Host(Robolectric.buildActivity(screenClass, intent));
		host.offerBinding(AudioService.class);
		host.controller.setup();
		host.run(0);
		return host;
	}

	Activity activity() {
		return controller.get();
	}

	/**
	 * The running instance of a service, created when first needed.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/**
	 * Lets bindService reach that service, as the system does for a declared service.
	 */
	private void offerBinding(Class<? extends Service> serviceClass) {
		Service service = service(serviceClass);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, serviceClass), service.onBind(new Intent(application, serviceClass)));
	}

	/**
	 * Runs the app for that much looper time: delivers what the main thread has queued, starts
	 * the services that were asked for and waits for their worker threads and for AsyncTasks.
	 */
	void run(long millis) {
		long step = 50;
		long elapsed = 0;
		do {
			settle();
			if (elapsed < millis) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - elapsed)));
			}
			elapsed += step;
		}
		while (elapsed < millis);
		settle();
	}

	private void settle() {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(application).getNextStartedService();
			if (started != null) {
				deliver(started);
			}
			else if (!waitForAsyncTasks()) {
				return;
			}
		}
	}

	private void deliver(Intent intent) {
		Class<? extends Service> serviceClass;
		try {
			serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = service(serviceClass);
		service.onStartCommand(intent, 0, ++startId);
		if (service instanceof IntentService) {
			shadowOf(workerLooper((IntentService) service)).idle();
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(service).isStoppedBySelf()) {
				service.onDestroy();
				services.remove(serviceClass);
			}
		}
	}

	private static Looper workerLooper(IntentService service) {
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits until no AsyncTask runs; true if one had to be waited for.
	 */
	private static boolean waitForAsyncTasks() {
		boolean waited = false;
		try {
			long deadline = System.currentTimeMillis() + 20000;
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Counts the tasks handed to the pool and not done yet, queued or running.
			while ((pendingTasks.get() > 0 || pool.getTaskCount() > pool.getCompletedTaskCount())
					&& System.currentTimeMillis() < deadline) {
				waited = true;
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return waited;
	}

	/**
	 * Answers the screen's last permission request as the user does in the system's dialog.
	 */
	void answerPermissionRequest(boolean granted) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (granted) {
			shadowOf(application).grantPermissions(request.requestedPermissions);
		}
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(activity()).internalCallDispatchActivityResult(
				"@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
		run(0);
	}

	/**
	 * Ends the screen as the system does when it leaves, and the services with it.
	 */
	void finish() {
		controller.pause().stop().destroy();
		run(0);
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
	}

	/**
	 * The song server: serves src/test/resources/www from the class path on localhost:8629, once
	 * per test run.
	 */
	static synchronized void startSongServer() {
		if (songServer != null) {
			return;
		}
		try {
			songServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SONG_SERVER_PORT), 0);
		}
		catch (java.net.BindException e) {
			// Already served by this run, from another Robolectric sandbox.
			return;
		}
		catch (IOException e) {
			throw new IllegalStateException("The song server can't listen on localhost:" + SONG_SERVER_PORT, e);
		}
		songServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try (InputStream in = Host.class.getResourceAsStream("/www" + path)) {
				if (songServerDown) {
					exchange.sendResponseHeaders(503, -1);
				}
				else if (in == null || path.contains("..")) {
					exchange.sendResponseHeaders(404, -1);
				}
				else {
					byte[] body = in.readAllBytes();
					exchange.getResponseHeaders().set("Content-Type", contentType(path));
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
			}
			exchange.close();
		});
		songServer.start();
	}

	private static String contentType(String path) {
		if (path.endsWith(".ogg")) {
			return "audio/ogg";
		}
		if (path.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		return "text/html";
	}
}
