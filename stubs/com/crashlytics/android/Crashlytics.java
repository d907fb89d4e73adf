/*
 * Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (a served crash-report service
 * not to be had here). It does nothing: no crash report is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	public static void start(Context context) {
	}
}
