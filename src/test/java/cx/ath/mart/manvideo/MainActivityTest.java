/*
 * Launches MainActivity against a real DownloadService and the local FileServer. It checks the
 * list and its rows, the overlays, the Add URL dialog, links from other apps, removal, network
 * settings, rotation and saving. start sets the network, creates the service and registers its
 * binder before the activity launches, so the activity binds to the same service whose
 * DownloadManager the test reads. Downloads are added either through the service's start intent or
 * directly on the manager. Results are polled with waitFor because they come from download
 * threads.
 */
package cx.ath.mart.manvideo;

import static cx.ath.mart.manvideo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cx.ath.mart.manvideo.config.ConfigFragment;
import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.download.DownloadService;
import cx.ath.mart.manvideo.list.DownloadListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public FileServer server = new FileServer();
	private final byte[] body = server.body;
	private DownloadService service;
	private DownloadManager manager;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void back() {
		// onKeyDown must return true, meaning the activity handled Back itself rather than leaving
		// it to the system.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
	}

	private void menu(int id) {
		// idle runs the work that the menu handler posted to the main looper, such as fragment
		// changes, before the test looks.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** The next service start that carries a URL; the activity's plain starts are skipped. */
	private Intent nextDownloadStart() {
		Intent intent;
		// Each call takes the next recorded start; starts without data are skipped, and null means
		// none is left.
		do {
			intent = shadowOf(app()).getNextStartedService();
		} while (intent != null && intent.getData() == null);
		return intent;
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private void start(int type, String name, Intent intent) throws Exception {
		setNetwork(type, name);
		service = createService();
		manager = manager(service);
		// The service is created first so that the activity's bind resolves to it.
		controller = launch(intent);
		activity = controller.get();
	}

	private void waitForFile(final File file) throws Exception {
		// Only the first downloader is checked, so callers add just one download before waiting.
		waitFor(() -> manager.getDownloader(0).isFinish());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void launchShowsListBoundToServiceAndNetworkState() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI", null);
		assertTrue(shown() instanceof MainFragment);
		ListView list = (ListView)activity.findViewById(R.id.dlListView);
		assertTrue(list.getAdapter() instanceof DownloadListAdapter);
		assertNotNull(activity.findViewById(R.id.addUrlButton));
		assertNotNull(activity.findViewById(R.id.adView));

		final TextView network = (TextView)activity.findViewById(R.id.radioWaveState);
		waitFor(() -> "WIFI".equals(network.getText().toString()));
		TextView state = (TextView)activity.findViewById(R.id.downloadState);
		assertEquals(activity.getString(R.string.enable), state.getText().toString());

		// A notification titled with the app name must have been posted while the activity runs.
		assertTrue(notifications().stream().anyMatch(
				n -> activity.getString(R.string.app_name).equals(shadowOf(n).getContentTitle())));
	}

	@Test
	public void menuOverlaysConfigOrHelpAndBackRemovesIt() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI", null);
		menu(R.id.action_config);
		assertTrue(shown() instanceof ConfigFragment);

		// Help replaces the config overlay rather than stacking on it.
		menu(R.id.action_help);
		assertTrue(shown() instanceof HelpFragment);
		assertEquals(activity.getString(R.string.helpText), ((TextView)shown().getView()).getText().toString());
		// The main list plus one overlay: help took the config fragment's place in the container.
		assertEquals(2, activity.getSupportFragmentManager().getFragments().size());

		// Back removes the overlay and returns to MainFragment instead of leaving the activity.
		back();
		assertTrue(shown() instanceof MainFragment);
	}

	@Test
	public void addUrlDialogBrowsesFoldersAndStartsDownloadForValidUrl() throws Exception {
		// A folder and a file in Downloads; only the folder should be listed.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		new File(downloads, "sub").mkdirs();
		new File(downloads, "file.mp4").createNewFile();
		start(ConnectivityManager.TYPE_WIFI, "WIFI", null);

		activity.findViewById(R.id.addUrlButton).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView path = (TextView)dialog.findViewById(R.id.savePath);
		ListView dirs = (ListView)dialog.findViewById(R.id.dirListView);
		ListAdapter items = dirs.getAdapter();
		assertEquals(downloads.getAbsolutePath(), path.getText().toString());
		// ".." comes first, then sub; file.mp4 is left out because it is not a folder.
		assertEquals(2, items.getCount());
		assertEquals("..", items.getItem(0));
		assertEquals("sub", items.getItem(1));

		// Position 1 enters sub, and position 0 goes back up to the parent.
		dirs.performItemClick(null, 1, 1);
		assertEquals(new File(downloads, "sub").getPath(), path.getText().toString());
		dirs.performItemClick(null, 0, 0);
		assertEquals(downloads.getAbsolutePath(), path.getText().toString());
		// Goes up until the path is the root, where the list no longer offers "..".
		while (!File.separator.equals(path.getText().toString())) {
			dirs.performItemClick(null, 0, 0);
		}
		for (int i = 0; i < items.getCount(); i++) {
			assertNotEquals("..", items.getItem(i));
		}

		// The text of the path field is what the dialog sends as the save path, so setting it
		// directly chooses the folder.
		path.setText(downloads.getAbsolutePath());
		((TextView)dialog.findViewById(R.id.urlTextView)).setText("https://127.0.0.1:8080/v/a.mp4?x=1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = nextDownloadStart();
		// The URL is passed through unchanged, with its port and query included.
		assertEquals("https://127.0.0.1:8080/v/a.mp4?x=1", started.getData().toString());
		assertEquals(downloads.getAbsolutePath(), started.getStringExtra(DownloadService.KEY_SAVE_PATH));

		activity.findViewById(R.id.addUrlButton).performClick();
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView)dialog.findViewById(R.id.urlTextView)).setText("not a url");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(nextDownloadStart());
	}

	@Test
	public void linkFromAnotherAppIsDownloaded() throws Exception {
		String url = server.add("/link.mp4", body, true) + "?x=1";
		// The link arrives as the launch intent, and its query string stays part of the URL.
		start(ConnectivityManager.TYPE_WIFI, "WIFI", new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		Intent started = nextDownloadStart();
		assertEquals(Uri.parse(url), started.getData());

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url + "2")));
		assertEquals(Uri.parse(url + "2"), nextDownloadStart().getData());
		// Only ACTION_VIEW starts a download; ACTION_SEND with the same data starts nothing.
		controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(url)));
		assertNull(nextDownloadStart());

		// The system would hand the started intent to the service.
		service.onStartCommand(started, 0, 1);
		assertEquals(url, manager.getDownloader(0).getSerializeInfo().getUrlString());
		// The file ends up directly in external storage, the place used when no save path is
		// given.
		waitForFile(new File(Environment.getExternalStorageDirectory(), "link.mp4"));
	}

	@Test
	public void rotatingWithOverlayOpenKeepsListAndEndsOldTimer() throws Exception {
		// Threads alive before launch are noted, so that any Timer started after this point can be
		// told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		start(ConnectivityManager.TYPE_WIFI, "WIFI", null);
		menu(R.id.action_help);
		Thread timer = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads Timer-N by default, so the last new one found is
			// the one taken.
			if (t.getName().startsWith("Timer") && !before.contains(t)) {
				timer = t;
			}
		}

		// A device calls onServiceDisconnected only when the service dies, not on unbindService.
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
		controller.recreate();
		idle();
		ListView list = (ListView)controller.get().findViewById(R.id.dlListView);
		assertTrue(list.getAdapter() instanceof DownloadListAdapter);
		final Thread oldTimer = timer;
		// The old activity's timer thread must end once that activity is destroyed, rather than
		// keep running beside the new one's.
		waitFor(() -> !oldTimer.isAlive());
	}

	@Test
	public void rowsShowSizesSpeedAndProgressOrError() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI", null);
		// Added directly on the manager: one path the server knows, and one that it answers with
		// 404.
		manager.add(server.add("/row.mp4", body, true), folder.getRoot().getPath());
		manager.add(server.add("/row.mp4", body, true).replace("row", "gone"), folder.getRoot().getPath());
		waitFor(() -> manager.getDownloader(0).isFinish() && manager.getDownloader(1).isErrorOccurred());

		ListView list = (ListView)activity.findViewById(R.id.dlListView);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("row.mp4", ((TextView)row.findViewById(R.id.fileName)).getText().toString());
		// 10000 bytes show as 9K: 10000 / 1024 is 9.77, and the fraction is dropped.
		assertEquals("9K", ((TextView)row.findViewById(R.id.nowSize)).getText().toString());
		assertEquals("9K", ((TextView)row.findViewById(R.id.finalSize)).getText().toString());
		assertTrue(((TextView)row.findViewById(R.id.speed)).getText().toString().endsWith("Bps"));
		ProgressBar progress = (ProgressBar)row.findViewById(R.id.progressBar1);
		// Max and progress are also in kilobytes, 9 each for a finished 10000-byte file.
		assertEquals(9, progress.getMax());
		assertEquals(9, progress.getProgress());

		// A recycled row hides the sizes and shows the error.
		row = list.getAdapter().getView(1, row, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.statusArea).getVisibility());
		TextView error = (TextView)row.findViewById(R.id.errorMessage);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(R.string.errorOccurredMessage), error.getText().toString());
	}

	@Test
	public void longPressAsksAndYesRemovesWhileCancelKeeps() throws Exception {
		start(ConnectivityManager.TYPE_MOBILE, "MOBILE", null);
		// On mobile nothing starts, so the row stays in place while the dialogs are handled.
		manager.add("http://127.0.0.1:1/keep.mp4", folder.getRoot().getPath());
		ListView list = (ListView)activity.findViewById(R.id.dlListView);

		// The listener is called directly with a null view, so it must work from the position
		// alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("keep.mp4" + activity.getString(R.string.removeFromList),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, manager.getDownloaderNum());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, manager.getDownloaderNum());
	}

	@Test
	public void allowingActiveNetworkInConfigStartsDownloadsAndIsKept() throws Exception {
		start(ConnectivityManager.TYPE_MOBILE, "MOBILE", null);
		manager.add(server.add("/cfg.mp4", body, true), folder.getRoot().getPath());
		// Mobile is off in the default settings, so nothing can download yet.
		assertFalse(manager.canDownload());

		menu(R.id.action_config);
		View config = shown().getView();
		// Each checkbox is tagged with its ConnectivityManager type.
		CheckBox wifi = (CheckBox)config.findViewWithTag(ConnectivityManager.TYPE_WIFI);
		CheckBox mobile = (CheckBox)config.findViewWithTag(ConnectivityManager.TYPE_MOBILE);
		assertEquals(2, ((ViewGroup)config.findViewById(R.id.testLinear)).getChildCount());
		assertTrue(wifi.isChecked());
		assertFalse(mobile.isChecked());
		// Ticking mobile allows the active network; after Back, the waiting download starts.
		mobile.performClick();
		idle();
		back();

		assertTrue(manager.canDownload());
		waitForFile(new File(folder.getRoot(), "cfg.mp4"));

		service.onDestroy();
		// A service created after onDestroy still allows mobile, so the setting was stored rather
		// than held only in memory.
		assertTrue(manager(createService()).canDownload());
	}

	@Test
	public void pauseSavesListForNewService() throws Exception {
		start(ConnectivityManager.TYPE_MOBILE, "MOBILE", null);
		manager.add("http://127.0.0.1:1/saved.mp4", folder.getRoot().getPath());
		// Pausing the activity is enough to store the list; a fresh service restores both the URL
		// and the folder.
		controller.pause();

		DownloadManager restored = manager(createService());
		assertEquals(1, restored.getDownloaderNum());
		assertEquals("http://127.0.0.1:1/saved.mp4", restored.getDownloader(0).getSerializeInfo().getUrlString());
		assertEquals(folder.getRoot().getPath(), restored.getDownloader(0).getSerializeInfo().getSavePath());
	}
}
