package cx.ath.mart.manvideo.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cx.ath.mart.manvideo.networkState.NetworkState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;

/**
 * Network choices for downloading, keyed by ConnectivityManager type and stored in the app's files
 * directory with Java serialization.
 */
public class Config implements Serializable{
	private static final String FILE_NAME = "config.dat";
	/**
	 * If this changes, an existing config.dat no longer deserializes and Load falls back to the
	 * defaults.
	 */
	private static final long serialVersionUID = -1811637515453316753L;

	public HashMap<Integer, Boolean> useNetworkList = new HashMap<Integer, Boolean>();

	private void CreateInitialData(Context context) {
		NetworkState networkState = new NetworkState(context);

		NetworkInfo[] networkInfoList = networkState.getAllNetworkInfo();
		for(NetworkInfo networkInfo : networkInfoList){
			int type = networkInfo.getType();
			// Existing entries are kept. A new type defaults to true only for TYPE_WIFI, and a
			// type that appears twice is added once.
			if(!useNetworkList.containsKey(type)){
				if(type == ConnectivityManager.TYPE_WIFI){
					useNetworkList.put(type, true);
				}else{
					useNetworkList.put(type, false);
				}
			}
		}
	}

	public static Config Load(Context context){
		Config config;

		File file = new File(context.getFilesDir()
				+ File.separator + FILE_NAME);

		// A missing file gets defaults and is saved at once. A file that fails to read gives a
		// Config with the defaults that is not saved here.
		if (!file.exists()) {
			config = new Config();
			config.CreateInitialData(context);
			config.Save(context);
		}else{
			try {
				FileInputStream filein = context.openFileInput(FILE_NAME);
				ObjectInputStream objectInput = new ObjectInputStream(filein);
				config = (Config) objectInput.readObject();
				objectInput.close();
				filein.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				config = new Config();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				config = new Config();
			} catch (IOException e) {
				e.printStackTrace();
				config = new Config();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				config = new Config();
			}
			// Types the file lacks, or all of them where it failed to read, get the defaults.
			config.CreateInitialData(context);
		}

		return config;
	}

	public void Save(Context context){
		try {
			FileOutputStream fileout = context.openFileOutput(FILE_NAME,
					Context.MODE_PRIVATE);
			ObjectOutputStream objectOutput = new ObjectOutputStream(fileout);
			objectOutput.writeObject(this);
			objectOutput.close();
			fileout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
