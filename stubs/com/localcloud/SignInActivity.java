/*
 * Stand-in for the sign-in screens of the cloud services (Dropbox's authorisation, the Box and
 * Google account and consent pages), which can't be had here. It succeeds at once: it hands the
 * caller a new token for the service named by EXTRA_SERVICE (result RESULT_OK, extras
 * EXTRA_TOKEN and EXTRA_REFRESH_TOKEN) and finishes. Needs an <activity> entry in the manifest.
 */
package com.localcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
	public static final String EXTRA_SERVICE = "com.localcloud.SERVICE";
	public static final String EXTRA_TOKEN = "com.localcloud.TOKEN";
	public static final String EXTRA_REFRESH_TOKEN = "com.localcloud.REFRESH_TOKEN";

	public static Intent intent(Context context, String service) {
		Intent intent = new Intent(context, SignInActivity.class);
		intent.putExtra(EXTRA_SERVICE, service);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String service = getIntent().getStringExtra(EXTRA_SERVICE);
		Intent result = new Intent();
		result.putExtra(EXTRA_TOKEN, LocalCloudClient.signIn(service));
		result.putExtra(EXTRA_REFRESH_TOKEN, LocalCloudClient.signIn(service));
		setResult(RESULT_OK, result);
		finish();
	}
}
