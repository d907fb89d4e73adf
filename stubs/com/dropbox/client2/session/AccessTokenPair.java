/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not to be had here): an
 * account's access token and its secret.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
