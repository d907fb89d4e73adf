/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * told how an upload started with LiveConnectClient.uploadAsync goes.
 */
package com.microsoft.live;

public interface LiveUploadOperationListener {
	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	void onUploadCompleted(LiveOperation operation);
}
