/*
 * Stand-in for the Samsung S Pen SDK's com.samsung.spen.lib.multiwindow.SMultiWindowManager
 * (device-maker multi-window support, not to be had here). This host is no Samsung multi-window
 * device: both checks answer false.
 */
package com.samsung.spen.lib.multiwindow;

import android.content.Context;

public class SMultiWindowManager {
	public static boolean isMultiWindowSupport(Context context) {
		return false;
	}

	public static boolean isSplitMultiWindowSupport(Context context) {
		return false;
	}
}
