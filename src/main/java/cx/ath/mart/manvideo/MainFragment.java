/*
 * Shows the download list, the current network name, whether downloading is enabled, an ad and a
 * button that opens the add-URL dialog. The views are found in onCreateView, but the
 * DownloadManager arrives later through init from the activity's service connection, so both state
 * views show empty text until then. A Timer refreshes the list and the state views every second on
 * the thread that created the fragment's view, until onDestroy cancels it.
 */
package cx.ath.mart.manvideo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.list.DownloadList;

import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends Fragment {

	private View rootView = null;
	private ListView listView = null;
	private TextView radioWaveStateView = null;
	private TextView downloadStateView = null;
	private AdView adView = null;
	private DownloadList downloadList = new DownloadList();
	private DownloadManager downloadManager = null;
	private Timer viewUpdateTimer = null;

	private void addUrlButton(){
		Button btn = (Button)rootView.findViewById(R.id.addUrlButton);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AddUrlDialogFragment dialog = new AddUrlDialogFragment();
				dialog.show(getActivity().getSupportFragmentManager(), "test");
			}
		});
	}

	private void initAd(){
		adView = (AdView)rootView.findViewById(R.id.adView);

		AdManager.initAd(adView);
	}

	private void longTapListView() {
		// The DownloadList handles long taps itself.
		listView.setOnItemLongClickListener(downloadList);
	}

	private void startViewUpdateTimer() {
		viewUpdateTimer = new Timer();
		// The first run is immediate, then one every 1000 ms. TimerTask.run executes on the
		// Timer's own thread, so the view work is posted through a Handler created here on the
		// thread calling onCreateView.
		viewUpdateTimer.schedule(new TimerTask(){
			private Handler handler = new Handler();

			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						downloadList.updateList();
						updateRadioStateView();
						updateDownloadStateView();
					}
				});
			}
		}, 0, 1000);
	}

	private void updateDownloadStateView() {
		if(downloadStateView == null){
			return;
		}

		// Empty until init supplies a manager.
		if(downloadManager == null){
			downloadStateView.setText("");
		}else{
			if(downloadManager.canDownload()){
				downloadStateView.setText(R.string.enable);
			}else{
				downloadStateView.setText(R.string.disable);
			}
		}
	}

	private void updateRadioStateView() {
		if(radioWaveStateView == null){
			return;
		}

		if(downloadManager == null){
			radioWaveStateView.setText("");
		}else{
			radioWaveStateView.setText(downloadManager.getNetworkName());
		}
	}

	public void init(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
		// init can run again on each service connection. The list is set up only the first time
		// and keeps its first listView and manager, while this.downloadManager takes the newest
		// one.
		if(!downloadList.isInitialized()){
			downloadList.init(listView, downloadManager);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_main, container, false);

		listView = (ListView)rootView.findViewById(R.id.dlListView);
		radioWaveStateView = (TextView)rootView.findViewById(R.id.radioWaveState);
		downloadStateView = (TextView)rootView.findViewById(R.id.downloadState);

		initAd();

		addUrlButton();

		longTapListView();

		startViewUpdateTimer();

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops further ticks from posting view updates after the fragment is
		// gone.
		viewUpdateTimer.cancel();
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}
}
