/*
 * Serializable record of a download's URL and save path, the only per-download state written to
 * storage. Either field may be null.
 */
package cx.ath.mart.manvideo.download;

import java.io.Serializable;

public class DownloaderSerializeInfo implements Serializable
{
	/**
	 * A fixed id keeps saved files readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -4441386384216967554L;
	private String savePath;
	private String urlString;
	public DownloaderSerializeInfo()
	{}
	public String getSavePath()
	{
		return savePath;
	}
	public String getUrlString()
	{
		return urlString;
	}
	public void setSavePath(String savePath)
	{
		this.savePath = savePath;
	}
	public void setUrlString(String urlString)
	{
		this.urlString = urlString;
	}
}
