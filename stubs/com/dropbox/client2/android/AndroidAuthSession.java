/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not to be had here): the
 * session and its sign-in. Signing in succeeds at once: startAuthentication takes a new token for
 * the local account (see com.localcloud.LocalCloudFolder) and shows the sign-in stand-in screen,
 * which closes at once, so the caller is paused and resumed as by the real sign-in; on resume
 * authenticationSuccessful() is true and finishAuthentication() links the session.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.localcloud.LocalCloudClient;
import com.localcloud.SignInActivity;

public class AndroidAuthSession implements Session {
	private static final String SERVICE = "dropbox";

	private AccessTokenPair accessTokenPair;
	private AccessTokenPair signedIn;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		this(appKeyPair, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		signedIn = new AccessTokenPair(LocalCloudClient.signIn(SERVICE), LocalCloudClient.signIn(SERVICE));
		context.startActivity(SignInActivity.intent(context, SERVICE));
	}

	public boolean authenticationSuccessful() {
		return signedIn != null;
	}

	public void finishAuthentication() {
		if (signedIn == null)
			throw new IllegalStateException("Not signed in");
		accessTokenPair = signedIn;
		signedIn = null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return accessTokenPair != null;
	}

	@Override
	public void unlink() {
		accessTokenPair = null;
	}
}
