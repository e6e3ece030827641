/*
 * Helpers shared by the Robolectric tests. They set the active network, build a DownloadService
 * and register its binder so that an activity binding to it gets the same instance, read its
 * DownloadManager, and run the main looper. FileServer is a JUnit rule that starts a JDK
 * HttpServer on a free local port before each test and stops it after. Tests register paths on it,
 * steer its answers through hold, chunked and cut, and read the Range headers it saw.
 */
package cx.ath.mart.manvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.download.DownloadService;
import cx.ath.mart.manvideo.download.DownloadServiceBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Joins the app's parts as a device would: the network, the real DownloadService bound to
 * MainActivity, and waits for work on the download threads.
 */
public class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes the given type the active network; Robolectric leaves its type name empty. */
	public static void setNetwork(int type, String name) throws Exception {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED);
		// The type name sits in a private field, so it is set by reflection; the tests then see it
		// through the manager's getNetworkName.
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		typeName.setAccessible(true);
		typeName.set(info, name);
		ConnectivityManager cm = (ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Creates the service and registers its binder, as binding on a device would. */
	public static DownloadService createService() {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		Intent intent = new Intent(app(), DownloadService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DownloadService.class), service.onBind(intent));
		return service;
	}

	public static DownloadManager manager(DownloadService service) {
		// Casts the service's binder to reach the DownloadManager it holds.
		return ((DownloadServiceBinder)service.onBind(null)).getDownloadManager();
	}

	public static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	public static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Uses wall-clock time, not Robolectric's, because the download threads run in real time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
			// Sleeps briefly so the download threads can progress, then runs what they posted to
			// the main looper before checking again.
			idle();
		}
	}

	/**
	 * Serves files on 127.0.0.1 as a plain web server would, answering "Range: bytes=N-" with 206,
	 * or with 416 past the end, where the path was added with honourRange. Other paths get 404.
	 */
	public static class FileServer extends ExternalResource {
		public final byte[] body = new byte[10000];
		/**
		 * Holds each request's Range header in arrival order, with null for requests without one;
		 * it is synchronized because server threads add to it.
		 */
		public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		/** Where set, each answer stops after half the body until it is counted down. */
		public CountDownLatch hold = null;
		/** Where set, answers carry no length; with cut, each breaks off after the held half. */
		public boolean chunked = false, cut = false;

		private HttpServer server;

		@Override
		protected void before() throws IOException {
			// A fixed seed gives the same 10000 bytes in every test, and they fill the array in
			// place.
			new Random(1).nextBytes(body);
			// Port 0 lets the system pick a free port, which add reads back into the URLs it
			// returns.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}

		@Override
		protected void after() {
			server.stop(0);
		}

		/**
		 * The body parameter hides the field, so each path serves the array it was added with.
		 */
		public String add(String path, final byte[] body, final boolean honourRange) {
			server.createContext(path, (HttpExchange ex) -> {
				String range = ex.getRequestHeaders().getFirst("Range");
				ranges.add(range);
				int from = 0, code = 200;
				if (range != null && honourRange) {
					// Keeps only the digits, so "bytes=4000-" gives 4000; only open-ended ranges
					// are expected.
					from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
					if (from >= body.length) {
						// A length of -1 means no body follows the 416.
						ex.sendResponseHeaders(416, -1);
						ex.close();
						return;
					}
					code = 206;
					ex.getResponseHeaders().set("Content-Range",
							"bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				}
				// A length of 0 makes HttpServer send chunked data with no Content-Length;
				// otherwise the length is the number of bytes left from position from.
				ex.sendResponseHeaders(code, chunked ? 0 : body.length - from);
				// Without hold, the first write sends nothing and the second sends everything from
				// position from; with hold and from at 0, the split falls at 5000 of 10000.
				int half = hold == null ? from : body.length / 2;
				ex.getResponseBody().write(body, from, half - from);
				ex.getResponseBody().flush();
				try {
					if (hold != null) {
						hold.await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
				}
				if (cut) {
					// Throwing from the handler ends the exchange before the second half is
					// written, so the client sees the body break off.
					throw new IOException("connection lost");
				}
				ex.getResponseBody().write(body, half, body.length - half);
				ex.close();
			});
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}
	}
}
