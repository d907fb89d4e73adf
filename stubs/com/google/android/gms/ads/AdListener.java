/*
 * Stand-in for Google Play services ads' com.google.android.gms.ads.AdListener (a served
 * service not to be had here). The app's listener hears that no ad loaded; it never hears of one.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
