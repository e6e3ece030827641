/*
 * Forwards every broadcast it receives to DownloadService as a start intent with the action
 * "NetworkState", without copying the broadcast's extras.
 */
package cx.ath.mart.manvideo.networkState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cx.ath.mart.manvideo.download.DownloadService;

/**
 * Tells DownloadService that the active network changed, so that it starts or stops the downloads.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, DownloadService.class);
		serviceIntent.setAction("NetworkState");
		context.startService(serviceIntent);
	}
}
