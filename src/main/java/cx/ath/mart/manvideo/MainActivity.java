/*
 * Runs the main screen. It adds MainFragment once, starts and binds DownloadService, and hands the
 * binder's DownloadManager to that fragment when the connection arrives. A VIEW intent, at launch
 * or later, has its data URI forwarded to the service. A config or help fragment can be laid over
 * the container, one at a time, tracked by showingFragment and showingFragmentType, and the back
 * key removes it. The manager is saved on pause and on disconnect.
 */
package cx.ath.mart.manvideo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import cx.ath.mart.manvideo.config.ConfigFragment;
import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.download.DownloadService;
import cx.ath.mart.manvideo.download.DownloadServiceBinder;
import cx.ath.mart.manvideo.list.DownloadList;

public class MainActivity extends ActionBarActivity implements ServiceConnection {

	/**
	 * Null until onServiceConnected supplies it, and set back to null on disconnect.
	 */
	private DownloadManager downloadManager = null;
	private DownloadList downloadList = new DownloadList();
	private MainFragment mainFragment = null;

	/**
	 * Changes together with showingFragmentType: NONE always pairs with null.
	 */
	private Fragment showingFragment = null;
	private FragmentType showingFragmentType = FragmentType.NONE;

	private enum FragmentType{
		CONFIG, HELP, NONE,
	}

	private void execIntent(Intent intent) {
		if(Intent.ACTION_VIEW.equals(intent.getAction())){
			Intent serviceIntent = new Intent(this, DownloadService.class);
			serviceIntent.setData(intent.getData());
			startService(serviceIntent);

			downloadList.updateList();
		}
	}

	private void removeFragment(){
		// Before the config fragment goes, the manager is told to re-check network state, since
		// the checkboxes may have changed which networks it uses.
		if(showingFragment instanceof ConfigFragment){
			downloadManager.changeNetworkState();
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(showingFragment);
		fragmentTransaction.commit();

		showingFragment = null;
		showingFragmentType = FragmentType.NONE;
	}

	private boolean showConfig() {
		showFragment(FragmentType.CONFIG);
		return true;
	}

	private void showFragment(FragmentType type) {
		// Asking for the screen already shown does nothing. Asking for a different one removes the
		// current one first: HELP while CONFIG is shown removes CONFIG, then adds HELP.
		if(showingFragmentType == type){
			return;
		}else if(showingFragmentType != FragmentType.NONE){
			removeFragment();
		}

		showingFragmentType = type;
		switch(type){
		case CONFIG:
			showingFragment = ConfigFragment.createInstance(downloadManager);
			break;
		case HELP:
			showingFragment = new HelpFragment();
			break;
		// NONE returns before any transaction, so nothing is added to the container.
		case NONE:
			showingFragment = null;
			return;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.container, showingFragment);
		fragmentTransaction.commit();
	}

	private boolean showHelp() {
		showFragment(FragmentType.HELP);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// On recreation the framework restores fragments itself, so the existing one is found by
		// its "main" tag instead of adding a second copy.
		if (savedInstanceState == null) {
			mainFragment = new MainFragment();
			fragmentManager.beginTransaction()
					.add(R.id.container, mainFragment, "main").commit();
		}else{
			mainFragment = (MainFragment)fragmentManager.findFragmentByTag("main");
		}

		Intent intent = new Intent(this, DownloadService.class);
		// The service is started as well as bound, so by Android's rules it keeps running after
		// this activity unbinds.
		startService(intent);

		bindService(intent, this, BIND_AUTO_CREATE);

		// Handles the intent that launched the activity. Later intents arrive through onNewIntent.
		execIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back closes an overlay first. The default back handling runs only when none is
			// shown.
			if(showingFragment != null){
				removeFragment();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		execIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch(id) {
		case R.id.action_config:
			ret = showConfig();
			break;
		case R.id.action_help:
			ret = showHelp();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onPause() {
		// The service may not be connected yet.
		if(downloadManager != null){
			downloadManager.save();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		downloadManager = ((DownloadServiceBinder)service).getDownloadManager();
		// The fragment can only fill its list and state views once it has the manager.
		mainFragment.init(downloadManager);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The manager is saved and cleared before unbinding, so no other method uses it
		// afterwards.
		downloadManager.save();
		downloadManager = null;

		unbindService(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
