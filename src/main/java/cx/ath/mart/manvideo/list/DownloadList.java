/*
 * Binds a ListView of downloads held by a DownloadManager to an adapter, and lets a long press on
 * a row ask through a confirmation dialog whether to remove that entry. init must run first,
 * because it sets the adapter and the FragmentActivity that the dialog uses; before that,
 * updateList does nothing and isInitialized returns false.
 */
package cx.ath.mart.manvideo.list;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cx.ath.mart.manvideo.R;
import cx.ath.mart.manvideo.SimpleDialogFragment;
import cx.ath.mart.manvideo.download.DownloadManager;

/**
 * ダウンロード履歴リストのクラス。
 *
 */
public class DownloadList implements AdapterView.OnItemLongClickListener {
	private DownloadManager downloadManager = null;
	private DownloadListAdapter adapter = null;
	private FragmentActivity activity = null;

	public DownloadList() {
		super();
	}
	/**
	 * リストを初期化します。
	 * 
	 * @param listView ダウンロード履歴リスト
	 * @param downloadManager ダウンロード管理クラス
	 */
	public void init(ListView listView, DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
		adapter = new DownloadListAdapter(this.downloadManager);
		listView.setAdapter(adapter);
		// The list view's context must be a FragmentActivity or this cast throws; the activity
		// supplies the dialog's string resource and its fragment manager.
		activity = (FragmentActivity) listView.getContext();
	}
	/**
	 * リストの初期化が済んでいるかチェックします。
	 * 
	 * @return true:初期化済み。false:初期化済みでない。
	 */
	public boolean isInitialized(){
		if (adapter == null){
			return false;
		}else{
			return true;
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		showRemoveConfirmDialog(position);

		// Returning false leaves the long click unconsumed by this listener.
		return false;
	}
	/**
	 * ダウンロードリストからダウンロードを除去する確認画面ダイアログを表示します。
	 * MEMO: リストから除去するのみで、エントリに関連する他の処理は別途を実装してください。
	 * @param index 除去対象の位置
	 */
	private void showRemoveConfirmDialog(final int index) {
		// The dialog message is the file name of the downloader at the pressed position followed
		// by the removeFromList string.
		SimpleDialogFragment.newInstance(downloadManager.getDownloader(index).getFileName()
				+ activity.getString(R.string.removeFromList),
				new SimpleDialogFragment.ISimpleDialogFragmentHandler() {
					private static final long serialVersionUID = 1L;

					@Override
					public void closeDialog(boolean isOKButton) {
						// Only the OK button removes the entry, and nothing here refreshes the
						// view; updateList is what notifies the adapter.
						if (isOKButton) {
							// 除去
							downloadManager.remove(index);
						}
					}
				}).show(activity.getSupportFragmentManager(), "tag");
	}
	/**
	 * リストに表示するデータを更新します。
	 * 対象データは{@link #init(ListView, DownloadManager)}で指定されたデータになります。
	 */
	public void updateList() {
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
}
