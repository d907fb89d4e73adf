/*
 * Stand-in for Appirater's com.sbstrm.appirater.Appirater (the "rate this app" prompt of an app
 * store, not to be had here). It never prompts: there is no store to rate the app in.
 */
package com.sbstrm.appirater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Appirater {
	public static void appLaunched(Context context) {
	}

	public static void showRateDialog(Context context, SharedPreferences.Editor editor) {
		Log.i("Appirater", "no app store here, no rating prompt");
	}
}
