/*
 * Callback a Downloader calls from its worker thread once its file is complete.
 */
package cx.ath.mart.manvideo.download;

public interface IDownloaderHandler
{
	/**
	 * 受信完了時に呼び出されるハンドラ
	 * @param downloader 完了したDownload情報
	 */
	void finishDownload(Downloader downloader);
}
