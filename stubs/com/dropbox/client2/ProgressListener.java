/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not to be had here): the
 * progress callback of downloads and uploads, told the bytes done and the total.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
