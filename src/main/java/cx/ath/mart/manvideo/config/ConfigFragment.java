/*
 * Builds one checkbox per network type that NetworkState reports, so the user can choose which
 * networks to use. The Config comes from the DownloadManager through the fragment's arguments, and
 * each click writes its checked state straight into that Config's useNetworkList. A type missing
 * from the map is added with WiFi on and every other type off, the same default Config gives its
 * initial data.
 */
package cx.ath.mart.manvideo.config;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cx.ath.mart.manvideo.R;
import cx.ath.mart.manvideo.download.DownloadManager;
import cx.ath.mart.manvideo.networkState.NetworkState;

import java.util.HashSet;

public class ConfigFragment extends Fragment {

	private NetworkState networkState = null;
	/**
	 * Holds the Config, not the manager, despite the key's text.
	 */
	public static final String KEY_CONFIG = "downloadManager";
	private Config config = null;

	public static ConfigFragment createInstance(DownloadManager downloadManager){
		ConfigFragment fragment = new ConfigFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_CONFIG, downloadManager.getConfig());
		fragment.setArguments(args);
		return fragment;
	}

	private void loadFromBundle(Bundle args) {
		 config = (Config)args.getSerializable(KEY_CONFIG);
	}

	private void setupCheckbox(CheckBox checkbox) {
		checkbox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CheckBox thisCheckbox = (CheckBox)v;
				// The tag was set to the network type in setupNetworkCheckbox.
				int type = (Integer)thisCheckbox.getTag();

				config.useNetworkList.put(type, thisCheckbox.isChecked());
			}
		});
	}

	private void setupNetworkCheckbox(View view){
		LinearLayout networkCheckboxLayout
			= (LinearLayout) view.findViewById(R.id.testLinear);

		NetworkInfo[] networkInfoList = networkState.getAllNetworkInfo();

		HashSet<Integer> typeSet = new HashSet<Integer>();

		for(NetworkInfo networkInfo : networkInfoList){
			CheckBox checkbox = new CheckBox(view.getContext());

			int type = networkInfo.getType();

			// Several NetworkInfo entries can share one type. Only the first gets a checkbox, so
			// two mobile entries give a single box.
			if(typeSet.contains(type)){
				continue;
			}

			Boolean useNetwork = config.useNetworkList.get(type);
			if(useNetwork == null){
				// For example, TYPE_WIFI gives true and a mobile type gives false. The value is
				// stored so the map covers every box shown.
				useNetwork = (type == ConnectivityManager.TYPE_WIFI);
				config.useNetworkList.put(type, useNetwork);
			}

			checkbox.setText(networkInfo.getTypeName());
			checkbox.setChecked(useNetwork);
			checkbox.setTag(type);

			setupCheckbox(checkbox);

			networkCheckboxLayout.addView(checkbox);

			typeSet.add(type);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run before setupNetworkCheckbox, which reads and fills config.
		loadFromBundle(getArguments());

		View rootView = inflater
				.inflate(R.layout.fragment_config, container, false);

		networkState = new NetworkState(getActivity());

		setupNetworkCheckbox(rootView);

		return rootView;
	}
}
