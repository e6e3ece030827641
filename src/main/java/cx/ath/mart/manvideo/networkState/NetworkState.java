/*
 * Answers questions about the device's network connection by reading the ConnectivityManager
 * obtained once in the constructor. Each query looks at the currently active network and has a
 * fixed answer when there is none: -1 for the type, "No network" for the name, and false for the
 * Wi-Fi and WiMAX checks.
 */
package cx.ath.mart.manvideo.networkState;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワークの接続状態を取得するクラス
 *
 */
public class NetworkState {
	private ConnectivityManager conManager;

	public NetworkState(Context context){
		this.conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}



	private boolean isConnect (int networkType){
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (info != null){
			// True only when the active network is both connected and of the requested type, so a
			// connected mobile network gives false for the Wi-Fi check.
			return info.isConnected() && info.getType() == networkType;
		} else {
			return false;
		}
	}

	/**
	 * ネットワークの接続情報を全て取得する。
	 * @return 全ネットワークの接続情報
	 */
	public NetworkInfo[] getAllNetworkInfo(){
		return conManager.getAllNetworkInfo();
	}
	/**
	 * 現在接続中のネットワーク種別を返す。
	 * 接続中のネットワークが無い場合は-1を返す。
	 * @return ネットワーク種別
	 */
	public int getNetworkType(){
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if(info != null){
			return info.getType();
		}else{
			return -1;
		}
	}
	/**
	 * 現在接続中のネットワークの種別名を返す。
	 * WiFiの場合はWIFIが返る。
	 * @return ネットワーク種別名
	 */
	public String getNetworkTypeName(){
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (info != null) {
			return info.getTypeName();
		} else {
			return "No network";
		}
	}

	/**
	 * Wifiに接続しているかを返す。
	 * @return true:接続中。false:未接続。
	 */
	public boolean isWifiConnect (){
		return isConnect(ConnectivityManager.TYPE_WIFI);
	}
	/**
	 * WiMAXに接続しているかを返す。
	 *
	 * @return true:接続中。false:未接続。
	 */
	public boolean isWimaxConnect(){
		return isConnect(ConnectivityManager.TYPE_WIMAX);
	}

}
