/*
 * Downloads one URL over HTTP into a file, resuming from the file's current length with a Range
 * request. start hands a job to the shared executor, guarded by a one-permit semaphore so at most
 * one transfer per entry runs, and execute releases the permit in its finally block. An entry is
 * finished when the final size learned from the response equals the bytes written, and the handler
 * is told at that point. stop only sets a flag in the FileWriter that ends its read loop.
 */
package cx.ath.mart.manvideo.download;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class Downloader
{
	private long fileFinalSize;	//0の場合は未確定
	private DownloaderSerializeInfo serializeInfo;
	private Context context;
	private FileWriter writer;
	private Executor executor;
	private IDownloaderHandler handler;
	/**
	 * One permit: start takes it with tryAcquire and execute gives it back, so zero available
	 * permits means a job is queued or running.
	 */
	private Semaphore threadRunning;
	private boolean isErrorOccurred = false;

	public Downloader(Executor executor, IDownloaderHandler handler, Context context)
	{
		threadRunning = new Semaphore(1);
		this.context = context;
		this.executor = executor;
		this.handler = handler;
		serializeInfo = new DownloaderSerializeInfo();
	}

	private Runnable createThread()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				Downloader.this.execute();
			}
		};
	}
	private boolean createWriter()
	{
		try
		{
			URL url = new URL(serializeInfo.getUrlString());
			String path = URLDecoder.decode(url.getPath(), "UTF-8");
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			if(fileName.length() > 0)
			{
				writer = new FileWriter(fileName, serializeInfo.getSavePath(), this.context);
				return true;
			}
		}
		catch (MalformedURLException e)
		{
			Log.e("yaslog", "URLが不正: " + serializeInfo.getUrlString());
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("yaslog", "UTF-8でURL decodeできない");
		}
		return false;
	}
	private void downloadBody(HttpURLConnection con, long alreadyFileSize) throws IOException
	{
		// getContentLength is -1 when the length is unknown or larger than an int can hold, so the
		// header is then parsed as a long; with no header the value stays -1.
		long conLength = con.getContentLength();
		boolean isAppend = true;
		if(conLength == -1)
		{
			String lenStr = con.getHeaderField("Content-Length");
			if(lenStr != null)
			{
				conLength = Long.parseLong(lenStr);
			}
		}
		// When resuming, a response without Content-Range is taken as the whole file: if its
		// length equals what is on disk, the file is already complete, otherwise it is rewritten
		// from the start.
		if(alreadyFileSize > 0)
		{
			String range = con.getHeaderField("Content-Range");
			if(range == null)
			{
				if(alreadyFileSize == conLength)
				{
					fileFinalSize = conLength;
					return;
				}
				//Rangeでの応答でないのでファイル全体を最初から書き直す。
				isAppend = false;
			}
		}
		// Example: with 300 bytes on disk and a 206 response of 700 bytes, fileFinalSize becomes
		// 1000.
		fileFinalSize = conLength;
		if(isAppend)
		{
			fileFinalSize += writer.getAlreadyFileSize();
		}

		//writer内部でストリームを全部読み切っています。
		if(writer.write(con.getInputStream(), isAppend) && conLength == -1)
		{
			//Without a length the final size is known once the stream has ended.
			fileFinalSize = writer.getNowSize();
		}
		// A stopped or short transfer leaves the sizes unequal, so the entry stays unfinished and
		// the next start resumes it.
		if(this.isFinish())
		{
			//完了している
			if(handler != null)
			{
				handler.finishDownload(this);
			}
		}
	}

	private void execute()
	{
		HttpURLConnection con = null;
		long alreadyFileSize = 0;
		// Cleared on every run, so an earlier failure does not remain set after a later attempt
		// succeeds.
		isErrorOccurred = false;
		try
		{
			URL url = new URL(serializeInfo.getUrlString());
			URLConnection urlConnection = url.openConnection();
			if(!(urlConnection instanceof HttpURLConnection))
			{
				Log.e("yaslog", "con type is bad");
				// This exception is not caught below, but the finally block still disconnects and
				// releases the permit.
				throw new RuntimeException("Can't be HttpURLConnection");
			}
			con = (HttpURLConnection)urlConnection;
			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(true);
			con.setRequestMethod("GET");

			alreadyFileSize = writer.getAlreadyFileSize();
			if(alreadyFileSize > 0)
			{
				//一度読み込まれたことがある
				con.setRequestProperty("Range", String.format("bytes=%d-", alreadyFileSize));
			}
			con.connect();

			//ResponseCodeの取得
			int resCode = con.getResponseCode();
			// 416 means the requested start lies at or past the end, which is taken as already
			// complete; the handler is not called on this path.
			if(resCode == 416)
			{
				//既に終了済の場合
				fileFinalSize = alreadyFileSize;
				return;
			}
			else if(isOkResponseCode(resCode))
			{
				downloadBody(con, alreadyFileSize);
				return;
			}
			Log.e("yaslog", "response code is " + resCode);
			isErrorOccurred = true;
		}
		catch (IOException e)
		{
			Log.e("yaslog", "io exception -> " + e.getLocalizedMessage());
			isErrorOccurred = true;
		}
		finally
		{
			if(con != null)
			{
				con.disconnect();
			}
			// Released on every path, exceptions included, so a later start can run again.
			threadRunning.release();
		}
	}
	private boolean isOkResponseCode(int resCode)
	{
		return resCode == HttpURLConnection.HTTP_OK || resCode == HttpURLConnection.HTTP_PARTIAL;
	}
	public long getFileFinalSize()
	{
		return fileFinalSize;
	}
	public String getFileName()
	{
		return writer == null ? "":writer.getFileName();
	}
	public long getFileNowSize()
	{
		return writer == null ? 0:writer.getNowSize();
	}
	public DownloaderSerializeInfo getSerializeInfo()
	{
		return serializeInfo;
	}
	public String getSpeed()
	{
		return writer.getSpeed();
	}
	public boolean initialize(DownloaderSerializeInfo info)
	{
		serializeInfo = info;
		return createWriter();
	}
	public boolean initialize(String urlString, String savePath)
	{
		serializeInfo.setUrlString(urlString);
		serializeInfo.setSavePath(savePath);
		return createWriter();
	}
	public boolean isErrorOccurred()
	{
		return isErrorOccurred;
	}

	public boolean isFinish()
	{
		// A final size of zero means unknown, so a download is never finished until a size is
		// known; 1000 against 1000 bytes written gives true.
		return fileFinalSize != 0 && (fileFinalSize == this.getFileNowSize());
	}
	/**
	 * ダウンロードを開始する。
	 * 既に動作してる場合は何もしない
	 */
	public void start()
	{
		if(threadRunning.tryAcquire())
		{
			executor.execute(createThread());
		}
		else
		{
			Log.v("yaslog", "Thread is running");
		}
	}
	public void stop()
	{
		// A request sent while nothing runs would end the next start at once.
		if(threadRunning.availablePermits() == 0)
		{
			writer.sendStopRequest();
		}
	}
}
