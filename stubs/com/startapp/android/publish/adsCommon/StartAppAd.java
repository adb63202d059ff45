// Plain stand-in for the StartApp ad SDK: ad services are not rebuilt here, and no ad network can be
// reached. Showing an ad only writes one line to the Android log, so a run can see that one was
// asked for.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {
	public static void showAd(Context context) {
		Log.i("StartAppAd", "ad shown");
	}

	public static void onBackPressed(Context context) {
		Log.i("StartAppAd", "back pressed");
	}

	public static void disableSplash() {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
	}
}
