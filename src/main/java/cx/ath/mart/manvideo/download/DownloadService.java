/*
 * Android service that owns the DownloadManager, taking new downloads and network change notices
 * through start intents and handing the manager to bound clients through its binder. It is also
 * the completion handler: each finished download posts its own notification, and the service stops
 * itself once every entry is finished, either at that moment or when the last client unbinds. A
 * persistent notification stays up from creation until destruction.
 */
package cx.ath.mart.manvideo.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import cx.ath.mart.manvideo.R;
import cx.ath.mart.manvideo.config.Config;

public class DownloadService extends Service implements IDownloaderHandler
{
	public static final String KEY_SAVE_PATH = "savePath";
	private Config config;
	private DownloadManager downloadManager;
	private DownloadServiceNotification notification;
	private DownloadServiceBinder binder;

	private void addUrl(Intent intent)
	{
		// The intent data holds the URL, and the save path extra may be absent; a null path makes
		// FileWriter fall back to the external storage root.
		Uri data = intent.getData();
		if(data != null)
		{
			String urlString = data.toString();
			String savePath = intent.getStringExtra(KEY_SAVE_PATH);

			downloadManager.add(urlString, savePath);
		}
	}

	@Override
	public void finishDownload(Downloader download)
	{
			// A new notification object takes the next id each time, so finish notices don't
			// replace each other or the running notice.
			DownloadServiceNotification notifier = new DownloadServiceNotification(this.getApplicationContext());
			String str = getString(R.string.downloadFinish);
			notifier.initNotification(false, str, download.getFileName());
			notifier.setTicker(str);
			notifier.setLEDEnable(true);
			notifier.setVibrateEnable(true);
			notifier.show();
			// Entries that ended with an error are not finished, so they keep the service running.
			if(downloadManager.isAllFinish())
			{
				this.stopSelf();
			}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.config = Config.Load(this);
		downloadManager = new DownloadManager(this.getApplicationContext(), this.config, this);
		binder = new DownloadServiceBinder(downloadManager);
		String title = getString(R.string.app_name);
		notification = new DownloadServiceNotification(this);
		notification.initNotification(	true, title,
										getString(R.string.runningText));
		notification.setTicker(title);
		notification.show();
	}

	@Override
	public void onDestroy()
	{
		this.config.Save(this);
		notification.hide();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// The "NetworkState" action only reapplies the network rule; any other intent is
			// treated as a new download.
			if("NetworkState".equals(intent.getAction()))
			{
				downloadManager.changeNetworkState();
			}
			else
			{
				this.addUrl(intent);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public boolean onUnbind(Intent intent)
	{
		//クライアントがサービスにバインドしていない時に呼び出されます。
		if(downloadManager.isAllFinish())
		{
			this.stopSelf();
		}
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}
}
