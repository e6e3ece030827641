/*
 * Stores downloads as a sequence of serialized DownloaderSerializeInfo objects in a private app
 * file and rebuilds Downloader objects from it. save writes one object per entry in list order,
 * and load reads them back in that order, adding only entries whose initialize succeeds. Errors
 * are printed and otherwise ignored, so a damaged file leaves the list holding whatever was read
 * before the failure.
 */
package cx.ath.mart.manvideo.download;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class DownloadSaveManager
{
	private static final String FILE_NAME = "dm.dat";

	public void load(	Context context,
						ArrayList<Downloader> downloadArray,
						ExecutorService executor, IDownloaderHandler handler)
	{
		try
		{
			// getFilesDir is the directory that openFileInput reads from, so this check skips
			// loading on a first run when no file exists yet.
			File file = new File(context.getFilesDir() + File.separator + FILE_NAME);
			if(!file.exists())
			{
				return;
			}
			FileInputStream fis = context.openFileInput(FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			try
			{
				// The file holds no count; the loop ends only when readObject throws EOFException
				// after the last object.
				while(true)
				{
					DownloaderSerializeInfo info = (DownloaderSerializeInfo)ois.readObject();
					Downloader download = new Downloader(executor, handler, context);
					if(download.initialize(info))
					{
						downloadArray.add(download);
					}
				}
			}
			catch (EOFException e)
			{
				//読み込み完了
			}
			ois.close();
			fis.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	public void save(Context context, ArrayList<Downloader> downloaders)
	{
		try
		{
			// MODE_PRIVATE replaces any earlier file, so an empty list leaves a file holding only
			// the stream header, and load then reads no entries.
			FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			for(Downloader download: downloaders)
			{
				oos.writeObject(download.getSerializeInfo());
			}
			oos.close();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
