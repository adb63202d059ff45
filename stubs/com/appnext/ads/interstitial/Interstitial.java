// Plain stand-in for the Appnext ad SDK's interstitial: ad services are not rebuilt here, and no ad
// network can be reached. It never has an ad loaded, so the app's callers fall back to StartAppAd.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

public class Interstitial {
	public Interstitial(Context context, String placementId) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
		Log.i("Interstitial", "ad shown");
	}
}
