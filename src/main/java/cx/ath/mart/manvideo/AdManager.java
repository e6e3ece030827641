/*
 * Builds an AdMob ad request and loads it into the given view. In debug builds, three fixed device
 * IDs are registered as test devices first, so those devices receive test ads.
 */
package cx.ath.mart.manvideo;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdManager
{
    public static void initAd(AdView adView)
    {
        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (BuildConfig.DEBUG) {
            // 実機のデバイスIDを登録してテスト広告を出す
            adRequestBuilder.addTestDevice("9B8B849F43C044A60E13B6C4D43D9AB5");
            adRequestBuilder.addTestDevice("37BE05DDF6096A639E85070039CB768D"); // GALAXY S III
            adRequestBuilder.addTestDevice("8990B8EAE5AF378F807953AB7D4B8AAB");
        }
        final AdRequest ar = adRequestBuilder.build();
        adView.loadAd(ar);
    }

}
