// Plain stand-in for the StartApp ad SDK's splash settings: ad services are not rebuilt here.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {
	public enum Theme {
		GLOOMY
	}

	public SplashConfig setTheme(Theme theme) {
		return this;
	}
}
