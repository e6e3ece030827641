package cx.ath.mart.manvideo;

import static cx.ath.mart.manvideo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cx.ath.mart.manvideo.config.ConfigFragment;
import cx.ath.mart.manvideo.download.DownloadService;
import cx.ath.mart.manvideo.list.DownloadListAdapter;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private DownloadService service;
	private MainActivity activity;

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Before
	public void setUp() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		service = createService();
		activity = launch(null).get();
	}

	@Test
	public void launchShowsListBoundToServiceAndNetworkState() throws Exception {
		assertTrue(shown() instanceof MainFragment);
		ListView list = (ListView)activity.findViewById(R.id.dlListView);
		assertTrue(list.getAdapter() instanceof DownloadListAdapter);
		assertNotNull(activity.findViewById(R.id.addUrlButton));
		assertNotNull(activity.findViewById(R.id.adView));

		final TextView state = (TextView)activity.findViewById(R.id.downloadState);
		final TextView network = (TextView)activity.findViewById(R.id.radioWaveState);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "WIFI".equals(network.getText().toString());
			}
		});
		assertEquals(activity.getString(R.string.enable), state.getText().toString());

		NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification running = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.app_name), shadowOf(running).getContentTitle());
	}

	@Test
	public void menuOverlaysConfigOrHelpAndBackRemovesIt() {
		shadowOf(activity).clickMenuItem(R.id.action_config);
		idle();
		assertTrue(shown() instanceof ConfigFragment);

		// Help replaces the config overlay rather than stacking on it.
		shadowOf(activity).clickMenuItem(R.id.action_help);
		idle();
		assertTrue(shown() instanceof HelpFragment);
		assertEquals(activity.getString(R.string.helpText), ((TextView)shown().getView()).getText().toString());
		assertEquals(2, activity.getSupportFragmentManager().getFragments().size());

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertTrue(shown() instanceof MainFragment);
	}
}
