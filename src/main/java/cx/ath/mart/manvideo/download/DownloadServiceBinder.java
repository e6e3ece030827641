/*
 * Binder handed to local clients so they can reach the service's DownloadManager directly.
 */
package cx.ath.mart.manvideo.download;

import android.os.Binder;

public class DownloadServiceBinder extends Binder
{
	private DownloadManager downloadManager;
	public DownloadServiceBinder(DownloadManager downloadManager)
	{
		this.downloadManager = downloadManager;
	}
	public DownloadManager getDownloadManager()
	{
		return this.downloadManager;
	}
}
