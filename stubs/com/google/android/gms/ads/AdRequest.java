/*
 * Stand-in for Google Play services ads' com.google.android.gms.ads.AdRequest (a served service
 * not to be had here). A request as the app builds it; no ad server ever receives it.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
