/*
 * Checks single rules of the app one at a time: how DownloadSpeedMeasure formats rates, what no
 * active network means, the defaults that an unreadable config falls back to, the message of
 * SimpleDialogFragment, and which folder ExternalSDCardManager picks. Each test builds only the
 * piece it needs, with no server or activity unless the rule needs one.
 */
package cx.ath.mart.manvideo;

import static cx.ath.mart.manvideo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import cx.ath.mart.manvideo.config.Config;
import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.download.DownloadSpeedMeasure;
import cx.ath.mart.manvideo.networkState.NetworkState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static DownloadSpeedMeasure measure(long bytes, long seconds) {
		DownloadSpeedMeasure measure = new DownloadSpeedMeasure();
		measure.init();
		measure.addSize(bytes);
		// Moving Robolectric's clock on makes the measured time exactly this many seconds, so the
		// rate is bytes divided by seconds.
		ShadowSystemClock.advanceBy(seconds, TimeUnit.SECONDS);
		return measure;
	}

	// Instrumented so that the measure reads Robolectric's clock.
	@Test
	@org.robolectric.annotation.Config(instrumentedPackages = "cx.ath.mart.manvideo.download")
	public void speedIsShownInBinaryUnitsWithThreeDecimals() {
		// When no time has passed the result is 0.000, not a division by zero, even with 5000
		// bytes counted.
		assertEquals("0.000", measure(5000, 0).getByteApt());
		assertEquals("512.000", measure(1024, 2).getByteApt());
		// 1536 bytes in one second is 1536 / 1024 = 1.5, shown as 1.500K.
		assertEquals("1.500K", measure(1536, 1).getByteApt());
		// The bit rate counts eight bits per byte: 512 × 8 = 4096, which is 4.000K.
		assertEquals("4.000K", measure(512, 1).getBitApt());
		assertEquals("3.000M", measure(3L << 20, 1).getByteApt());
		assertEquals("5.000G", measure(5L << 30, 1).getByteApt());

		// finish fixes the time the rate is measured over.
		DownloadSpeedMeasure finished = measure(2048, 1);
		finished.finish();
		ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
		// The rate is still 2048 bytes over one second after another second has passed.
		assertEquals("2.000K", finished.getByteApt());
	}

	@Test
	public void noActiveNetworkMeansNoDownloads() throws Exception {
		ConnectivityManager cm = (ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		NetworkState state = new NetworkState(app());
		// With no active network the type is -1, and the manager below refuses to download.
		assertEquals(-1, state.getNetworkType());
		assertEquals("No network", state.getNetworkTypeName());

		DownloadManager manager = manager(createService());
		assertFalse(manager.canDownload());
		assertEquals("No network", manager.getNetworkName());
	}

	@Test
	public void unreadableConfigGivesDefaults() throws Exception {
		FileOutputStream out = app().openFileOutput("config.dat", Context.MODE_PRIVATE);
		out.write("not a config".getBytes());
		out.close();
		// The file holds bytes that do not parse as a config, so Load falls back to Wi-Fi only.
		Config config = Config.Load(app());
		assertTrue(config.useNetworkList.get(ConnectivityManager.TYPE_WIFI));
		assertFalse(config.useNetworkList.get(ConnectivityManager.TYPE_MOBILE));
	}

	@Test
	public void dialogShowsStringResourceMessage() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Even with null as the second argument, the dialog shows the string resource as its
		// message.
		SimpleDialogFragment.newInstance(R.string.downloadFinish, null).show(activity.getSupportFragmentManager(), "t");
		idle();
		assertEquals(activity.getString(R.string.downloadFinish),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sdPathIsTheOnlyExternalFilesFolderOrTheMountedOne() {
		final File movies = app().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		// When there is a single external files folder, the Movies one is returned.
		assertEquals(movies.getAbsolutePath(), ExternalSDCardManager.GetSDPath(Environment.DIRECTORY_MOVIES, app()));

		// A volume that is not mounted has a null entry.
		assertEquals(movies.getAbsolutePath(), ExternalSDCardManager.GetSDPath(Environment.DIRECTORY_MOVIES,
				new ContextWrapper(app()) {
					@Override
					public File[] getExternalFilesDirs(String type) {
						return new File[] {movies, null};
					}
				}));
	}
}
