/*
 * Keeps the list of downloads, restores it from storage when built, and starts or stops every
 * entry depending on whether the current network type is allowed by the configuration. All entries
 * share one cached thread pool and one completion handler. add rejects a URL and save path pair
 * that is already listed, and save writes the list back. After loading, and after every successful
 * add, changeNetworkState runs so that entries follow the current network rule.
 */
package cx.ath.mart.manvideo.download;

import android.content.Context;
import android.widget.Toast;

import cx.ath.mart.manvideo.R;
import cx.ath.mart.manvideo.config.Config;
import cx.ath.mart.manvideo.networkState.NetworkState;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager
{
	private Context context;
	private Config config;
	private IDownloaderHandler downloaderHandler;
	private ArrayList<Downloader> downloadList;
	private ExecutorService executor;
	private String networkName;
	private NetworkState networkState;

	public DownloadManager(Context con, Config cfg, IDownloaderHandler handler)
	{
		downloadList = new ArrayList<Downloader>();
		context = con;
		this.config = cfg;
		this.downloaderHandler = handler;
		// The network name is read once here so getNetworkName has a value before the first change
		// notice arrives.
		networkState = new NetworkState(context);
		networkName = networkState.getNetworkTypeName();

		// A cached pool makes a new thread whenever none is idle, so every started Downloader can
		// transfer at the same time.
		executor = Executors.newCachedThreadPool();
		// load must come after executor and handler are set, because restored entries are built
		// with them; changeNetworkState then starts or stops what was restored.
		this.load();
		changeNetworkState();
	}
	/**
	 * Two entries match when the URLs are equal and the save paths are both null or equal; the
	 * same URL with paths "a" and "b" is not a duplicate.
	 */
	private boolean isDuplicateDownload(String urlString, String savePath)
	{
		for(Downloader dl: downloadList)
		{
			if(!dl.getSerializeInfo().getUrlString().equals(urlString))
			{
				continue;
			}
			if(savePath == null && dl.getSerializeInfo().getSavePath() == null)
			{
				return true;
			}
			else if(savePath != null && savePath.equals(dl.getSerializeInfo().getSavePath()))
			{
				return true;
			}
		}
		return false;
	}
	private void load()
	{
		(new DownloadSaveManager()).load(this.context, this.downloadList, this.executor, this.downloaderHandler);
	}
	private void showDuplicateToast(String urlString)
	{
		String toastString = urlString + context.getString(R.string.duplicateMessage);
		Toast toast = Toast.makeText(context, toastString, Toast.LENGTH_LONG);
		toast.show();
	}
	private void startAll()
	{
		for(Downloader dl: downloadList)
		{
			dl.start();
		}
	}
	private void stopAll()
	{
		for(Downloader dl: downloadList)
		{
			dl.stop();
		}
	}

	public void add(String urlString, String savePath)
	{
		Downloader downloader;
		if(isDuplicateDownload(urlString, savePath))
		{
			showDuplicateToast(urlString);
			return;
		}
		downloader = new Downloader(executor, downloaderHandler, context);
		// initialize returns false when the URL can't be parsed or its path ends in "/", and
		// nothing is added in that case.
		if(downloader.initialize(urlString, savePath))
		{
			downloadList.add(downloader);
			// Applies to the whole list, so entries already running only log that their thread is
			// running.
			changeNetworkState();
		}
	}
	public boolean canDownload()
	{
		int type = networkState.getNetworkType();
		// A network type missing from the map counts as not allowed; unboxing a null Boolean would
		// throw, which is why the null check comes first.
		Boolean result = config.useNetworkList.get(type);
		return result == null ? false:result;
	}

	public void changeNetworkState()
	{

		if(canDownload())
		{
			startAll();
		}
		else
		{
			stopAll();
		}
		networkName = networkState.getNetworkTypeName();
	}

	@Override
	protected void finalize() throws Throwable
	{
		this.save();
		super.finalize();
	}

	public Config getConfig()
	{
		return config;
	}

	public Downloader getDownloader(int index)
	{
		return downloadList.get(index);
	}

	public int getDownloaderNum()
	{
		return downloadList.size();
	}

	public String getNetworkName()
	{
		return networkName;
	}

	public boolean isAllFinish()
	{
		for(Downloader dl: downloadList)
		{
			if(!dl.isFinish())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the entry from the list only; it does not call stop on that entry.
	 */
	public void remove(int index)
	{
		downloadList.remove(index);
	}

	public void save()
	{
		(new DownloadSaveManager()).save(this.context, this.downloadList);
	}
}
