/*
 * Writes a response stream to a file in the save directory, counting and timing the bytes. It can
 * be told to stop between reads through a volatile flag set from another thread. The file's size
 * on disk when the object is built becomes nowSize, so a resumed download counts on from there.
 */
package cx.ath.mart.manvideo.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileWriter
{
	private volatile boolean isStopRequest;
	private long nowSize;
	private DownloadSpeedMeasure measure;
	private String fileName;
	private String outputPath;
	private String writeDir = "videos";

	public FileWriter(String fileName, String savePath, final Context con)
	{
		// If the save directory does not exist, the external storage root is used; a null path
		// becomes "null/" and falls back the same way.
		writeDir = savePath + File.separator;
		this.fileName = fileName;
		if(!(new File(writeDir).exists()))
		{
			writeDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			writeDir = writeDir + File.separator;
		}
		outputPath = writeDir + fileName;

		//前回の途中経過のファイルサイズ取得
		this.nowSize = this.getAlreadyFileSize();
		measure = new DownloadSpeedMeasure();
	}
	public long getAlreadyFileSize()
	{
		// Checks the disk each time it is called, unlike nowSize, which only changes as bytes are
		// written.
		File file = new File(outputPath);
		if(file.exists())
		{
			return file.length();
		}
		return 0;
	}
	public String getFileName()
	{
		return fileName;
	}
	public long getNowSize()
	{
		return nowSize;
	}
	public String getSpeed()
	{
		return this.measure.getByteApt() + "Bps";
	}
	/**
	 * 停止を要求する。
	 */
	public void sendStopRequest()
	{
		isStopRequest = true;
	}
	/**
	 * @return true when the stream was read to its end, false when a stop request ended it first
	 * @throws IOException when the file can't be opened or the stream breaks, so that the caller
	 * can show the error
	 */
	public boolean write(InputStream is, boolean isAppend) throws IOException
	{
		this.measure.init();
		// Opening with isAppend false truncates the file, which is why nowSize is reset to zero
		// just below.
		FileOutputStream fos = new FileOutputStream(outputPath, isAppend);
		if(!isAppend)
		{
			nowSize = 0;	//The file is written again from the start.
		}

		int readLen = 0;
		byte[] buf = new byte[1024 * 4];
		try
		{
			// The flag is checked once per 4 KB read, so a stop takes effect only after the read
			// in progress returns.
			while(readLen != -1 && !isStopRequest)
			{
				readLen = is.read(buf);
				if(readLen > 0)
				{
					fos.write(buf, 0, readLen);
					nowSize += readLen;
					this.measure.addSize(readLen);
				}
			}
			is.close();
			fos.close();
			// Cleared after a normal end, so a stop that arrived as the stream finished does not
			// cut short the next write.
			isStopRequest = false;
		}
		catch (IOException e)
		{
			try
			{
				is.close();
				fos.close();
			}
			catch (IOException e1)
			{
			}
			//A stop request that met the error is done with and must not end the next start.
			isStopRequest = false;
			throw e;
		}
		this.measure.finish();
		// readLen is -1 only when the stream reached its end; a stop leaves the last count, zero
		// or positive, and so returns false.
		return readLen == -1;
	}
}
