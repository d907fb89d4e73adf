/*
 * Stand-in for the Microsoft Live SDK (com.microsoft.live, OneDrive; not to be had here):
 * a download: the length and the stream of a file's contents.
 */
package com.microsoft.live;

import java.io.IOException;
import java.io.InputStream;

public class LiveDownloadOperation {
	private final InputStream stream;
	private final int contentLength;

	LiveDownloadOperation(InputStream stream, int contentLength) {
		this.stream = stream;
		this.contentLength = contentLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public InputStream getStream() {
		return stream;
	}

	/** Closes the stream. */
	public void cancel() {
		try {
			stream.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
