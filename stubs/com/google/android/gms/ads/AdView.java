// Stand-in for the ad SDK's AdView: the SDK is not served and no ad service is rebuilt here.
// It is an empty view that takes the calls the app makes and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This is empty, whereas the SDK's destroy releases the ad view's resources; pause and resume
	 * below are likewise empty, unlike the SDK's, which stop and restart ad refresh.
	 */
	public void destroy() {
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}
}
