// Stand-in for the ad SDK's AdRequest: the SDK is not served and no ad service is rebuilt here.
// The request carries nothing and is sent nowhere.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		/**
		 * The device id is dropped here, whereas the SDK's builder keeps it so that the request
		 * asks for test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
