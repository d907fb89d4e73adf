/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here): the
 * sign-in client. Signing in succeeds at once with a new token for the local OneDrive account
 * (see com.localcloud.LocalCloudFolder): login calls its listener on the main thread, as the real
 * sign-in dialog would when it closes; initialize (restoring a session) and logout answer at once
 * on the calling thread.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.localcloud.LocalCloudClient;

public class LiveAuthClient {
	public LiveAuthClient(Context context, String clientId) {
	}

	public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
		final LiveConnectSession session = new LiveConnectSession(LocalCloudClient.signIn(LocalCloudClient.ONEDRIVE));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
			}
		});
	}

	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		listener.onAuthComplete(LiveStatus.CONNECTED,
				new LiveConnectSession(LocalCloudClient.signIn(LocalCloudClient.ONEDRIVE)), null);
	}

	public void logout(LiveAuthListener listener) {
		listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
	}
}
