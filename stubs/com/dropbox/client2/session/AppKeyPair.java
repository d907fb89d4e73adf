/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not to be had here): the app's
 * key and secret.
 */
package com.dropbox.client2.session;

public class AppKeyPair {
	/** The local account takes any app. */
	public AppKeyPair(String key, String secret) {
	}
}
