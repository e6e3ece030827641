/*
 * Drives a real DownloadService against a local FileServer on a faked active network, checking
 * where files land, how existing files are resumed or rewritten, which failures mark a download as
 * an error, and how network changes start and stop downloads. Each test sets the network and
 * creates the service through start, then feeds it intents through onStartCommand. It then polls
 * the service's DownloadManager, which the download threads update, with waitFor. Downloaders are
 * read back by index in the order they were added.
 */
package cx.ath.mart.manvideo;

import static cx.ath.mart.manvideo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.download.DownloadService;
import cx.ath.mart.manvideo.download.Downloader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public FileServer server = new FileServer();
	/**
	 * This is the same array that FileServer.before fills in place, so it holds the served bytes
	 * once the rule has run, even though it is taken at construction.
	 */
	private final byte[] body = server.body;
	private DownloadService service;
	private DownloadManager manager;

	/** Hands the service the Uri and savePath that the Add URL dialog builds. */
	private void add(String url, String savePath) throws Exception {
		Intent i = new Intent(app(), DownloadService.class);
		i.setData(Uri.parse(url));
		i.putExtra(DownloadService.KEY_SAVE_PATH, savePath);
		// Calls onStartCommand directly, because Robolectric only records started services; the
		// broadcast test below forwards a recorded intent in the same way.
		service.onStartCommand(i, 0, 1);
	}

	private void start(int type, String name) throws Exception {
		setNetwork(type, name);
		service = createService();
		manager = manager(service);
	}

	private void waitDone() throws Exception {
		waitFor(() -> {
			for (int i = 0; i < manager.getDownloaderNum(); i++) {
				Downloader d = manager.getDownloader(i);
				// Done means every downloader has either finished or failed; a download still
				// running or waiting keeps the poll going.
				if (!d.isFinish() && !d.isErrorOccurred()) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void addedUrlIsFetchedIntoFolderOrExternalStorageAndNotified() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		String url = server.add("/a.mp4", body, true);
		add(url, folder.getRoot().getPath());
		// A null save path sends the same URL to external storage; because the folder differs from
		// the first entry, this is not a duplicate.
		add(url, null);
		// Counted by name, as a download thread left by an earlier test may still post its own.
		waitFor(() -> notifications().stream().filter(n -> "a.mp4".equals(shadowOf(n).getContentText())
				&& service.getString(R.string.downloadFinish).equals(shadowOf(n).getContentTitle())).count() == 2);

		assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "a.mp4").toPath()));
		assertArrayEquals(body, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "a.mp4").toPath()));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void completeFileCountsAsFinishedOn416OrWholeAnswerAndUnbindStops() throws Exception {
		// Both files already hold the whole 10000-byte body before the service starts.
		Files.write(new File(folder.getRoot(), "done.mp4").toPath(), body);
		Files.write(new File(folder.getRoot(), "whole.mp4").toPath(), body);
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		// The service asks for bytes=10000-, and the server answers with 416 because that is past
		// the end.
		add(server.add("/done.mp4", body, true), folder.getRoot().getPath());
		// This server ignores Range and answers 200 with the whole file.
		add(server.add("/whole.mp4", body, false), folder.getRoot().getPath());
		waitFor(() -> server.ranges.size() == 2);
		waitDone();

		for (int i = 0; i < 2; i++) {
			assertTrue(manager.getDownloader(i).isFinish());
			assertEquals(body.length, manager.getDownloader(i).getFileFinalSize());
		}
		// Unlike the first test, finishing here does not stop the service; only onUnbind does.
		assertFalse(shadowOf(service).isStoppedBySelf());
		service.onUnbind(null);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void partialFileIsResumedOrRewrittenAndFailuresAreErrors() throws Exception {
		// Two files hold the first 4000 bytes, and a folder takes the name that the last download
		// would write to.
		Files.write(new File(folder.getRoot(), "part.mp4").toPath(), Arrays.copyOf(body, 4000));
		Files.write(new File(folder.getRoot(), "again.mp4").toPath(), Arrays.copyOf(body, 4000));
		new File(folder.getRoot(), "dir.mp4").mkdir();
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		add(server.add("/part.mp4", body, true), folder.getRoot().getPath());
		add(server.add("/part.mp4", body, true).replace("part", "missing"), folder.getRoot().getPath());
		// This server ignores Range, so the file is written again from the start.
		add(server.add("/again.mp4", body, false), folder.getRoot().getPath());
		// Port 1 on localhost normally has no listener, so this connection fails.
		add("http://127.0.0.1:1/down.mp4", folder.getRoot().getPath());
		add(server.add("/dir.mp4", body, true), folder.getRoot().getPath());
		waitDone();

		// part.mp4 and again.mp4 both send bytes=4000-; only part.mp4's path honours it, with 206
		// and the rest of the body.
		assertEquals(2, Collections.frequency(server.ranges, "bytes=4000-"));
		assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "part.mp4").toPath()));
		assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "again.mp4").toPath()));
		assertTrue(manager.getDownloader(0).isFinish());
		assertTrue(manager.getDownloader(2).isFinish());
		// Indices follow the add order: the unknown path gets 404, port 1 refuses the connection,
		// and dir.mp4 is a directory.
		for (int i : new int[] {1, 3, 4}) {
			assertTrue(manager.getDownloader(i).isErrorOccurred());
		}
	}

	@Test
	public void leavingAllowedNetworkStopsRunningDownload() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		server.hold = new CountDownLatch(1);
		// With hold set, the server sends the first 100000 bytes and then waits on the latch.
		final byte[] big = new byte[200000];
		add(server.add("/big.mp4", big, true), folder.getRoot().getPath());
		waitFor(() -> manager.getDownloader(0).getFileNowSize() == big.length / 2);

		setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		// Mobile is not allowed by default, so this NetworkState start has to stop the running
		// download before the latch releases the rest.
		service.onStartCommand(new Intent("NetworkState"), 0, 2);
		server.hold.countDown();
		// Left running, the rest would arrive within milliseconds.
		Thread.sleep(500);
		assertFalse(manager.getDownloader(0).isFinish());
		assertTrue(manager.getDownloader(0).getFileNowSize() < big.length);
	}

	@Test
	public void lostConnectionIsAnErrorAndNetworkReturningResumesAnswerWithoutLength() throws Exception {
		start(ConnectivityManager.TYPE_WIFI, "WIFI");
		server.hold = new CountDownLatch(1);
		// chunked sends no Content-Length, and cut makes the server break off after the first 5000
		// bytes once it is released.
		server.chunked = server.cut = true;
		add(server.add("/cut.mp4", body, true), folder.getRoot().getPath());
		final Downloader d = manager.getDownloader(0);
		waitFor(() -> d.getFileNowSize() == body.length / 2);

		// Wi-Fi is left and its connection breaks while the download waits for data.
		setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		service.onStartCommand(new Intent("NetworkState"), 0, 2);
		server.hold.countDown();
		// Reads the downloader's private semaphore until its thread has given the permit back, so
		// the next start finds no thread still running.
		Field running = Downloader.class.getDeclaredField("threadRunning");
		running.setAccessible(true);
		waitFor(() -> d.isErrorOccurred() && ((Semaphore)running.get(d)).availablePermits() == 1);

		server.hold = null;
		server.cut = false;
		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		service.onStartCommand(new Intent("NetworkState"), 0, 3);
		waitFor(() -> d.isFinish());
		// Index 1 is the second request; bytes=5000- shows that the download resumed after the
		// 5000 bytes kept from the broken answer.
		assertEquals("bytes=5000-", server.ranges.get(1));
		assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "cut.mp4").toPath()));
	}

	@Test
	public void connectivityBroadcastStartsPendingDownloadOnAllowedNetwork() throws Exception {
		start(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		add(server.add("/net.mp4", body, true), folder.getRoot().getPath());
		// The broadcast reaches NetworkStateReceiver, and idle runs it on the main looper; the
		// service start it makes is only recorded.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals("NetworkState", started.getAction());

		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		// The recorded intent is handed over after switching to Wi-Fi, so the service sees an
		// allowed network.
		service.onStartCommand(started, 0, 2);
		assertTrue(manager.canDownload());
		assertEquals("WIFI", manager.getNetworkName());
		waitDone();
		assertArrayEquals(body, Files.readAllBytes(new File(folder.getRoot(), "net.mp4").toPath()));
	}

	@Test
	public void sameUrlAndFolderAgainShowsToastAndAddsNothing() throws Exception {
		start(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		// Mobile is not allowed, so neither entry starts and only the duplicate check is
		// exercised.
		String url = "http://127.0.0.1:1/a.mp4";
		add(url, folder.getRoot().getPath());
		add(url, folder.getRoot().getPath());

		assertEquals(1, manager.getDownloaderNum());
		assertEquals(url + service.getString(R.string.duplicateMessage), ShadowToast.getTextOfLatestToast());
	}
}
