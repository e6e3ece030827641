/*
 * Supplies rows for the download list straight from a DownloadManager, so the count and each item
 * are read from the manager on every call and no copy is kept. Each row shows the file name and a
 * progress bar, plus either the current size, final size and speed, or an error message.
 */
package cx.ath.mart.manvideo.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cx.ath.mart.manvideo.R;
import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.download.Downloader;

public class DownloadListAdapter extends BaseAdapter {
	private DownloadManager downloadManager = null;

	public DownloadListAdapter(DownloadManager downloadManager) {
		super();
		this.downloadManager = downloadManager;
	}

	@Override
	public int getCount() {
		return downloadManager.getDownloaderNum();
	}

	@Override
	public Object getItem(int position) {
		return downloadManager.getDownloader(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when an earlier entry is removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row view is reused as it is; a new row is inflated only when none is given.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.download_list_row, null);
		}
		// id
		View statusArea = view.findViewById(R.id.statusArea);
		TextView errorMessage = (TextView) view.findViewById(R.id.errorMessage);
		TextView fileName = (TextView) view.findViewById(R.id.fileName);
		TextView finalSize = (TextView) view.findViewById(R.id.finalSize);
		TextView nowSize = (TextView) view.findViewById(R.id.nowSize);
		TextView speed = (TextView) view.findViewById(R.id.speed);
		ProgressBar progressBar  = (ProgressBar) view.findViewById(R.id.progressBar1);

		// data
		Downloader data = (Downloader) getItem(position);
		// Sizes are whole kilobytes with the remainder dropped: 1,536,500 bytes divides to 1500
		// and shows as 1500K.
		int fileFinalSizeK = (int) (data.getFileFinalSize() / 1024);
		int fileNowSizeK = (int) (data.getFileNowSize() / 1024);

		// entry
		if (data.isErrorOccurred()){
			// Both visibilities are set in each branch because a recycled row may still carry the
			// other state; INVISIBLE keeps the hidden area's space in the layout.
			statusArea.setVisibility(View.INVISIBLE);
			errorMessage.setVisibility(View.VISIBLE);
			errorMessage.setText(R.string.errorOccurredMessage);
		}else{
			statusArea.setVisibility(View.VISIBLE);
			errorMessage.setVisibility(View.INVISIBLE);
			finalSize.setText(fileFinalSizeK + "K");
			nowSize.setText(fileNowSizeK + "K");
			speed.setText(data.getSpeed());
		}
		fileName.setText(data.getFileName());


		// progress
		progressBar.setMax(fileFinalSizeK);
		progressBar.setProgress(fileNowSizeK);

		return view;
	}

}
