package cx.ath.mart.manvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import cx.ath.mart.manvideo.download.DownloadService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
